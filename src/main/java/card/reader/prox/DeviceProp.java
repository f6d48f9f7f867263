/*
 * Holds a device's vendor id, product id and release number, parsed from one comma-separated key.
 */
package card.reader.prox;

import java.util.StringTokenizer;

public class DeviceProp {
  String vendor_id;
  String product_id;

  public DeviceProp (String key) {
    // Each loop pass consumes three tokens, so "0c27,3bfa,0100" fills each field once. With six
    // tokens the second group wins, and a token count not divisible by three throws
    // NoSuchElementException.
    StringTokenizer token = new StringTokenizer(key, ",");
    while (token.hasMoreTokens()) {
      vendor_id = token.nextToken();
      product_id = token.nextToken();
      bcdDevice = token.nextToken();
    }
  }
  String bcdDevice;

  public String getVendor_id() {
    return vendor_id;
  }
  public String getProduct_id() {
    return product_id;
  }
  public String getBcdDevice() {
    return bcdDevice;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(100);
    sb.append("vendor_id: ");
    sb.append(vendor_id);
    sb.append(", ");
    sb.append("product_id: ");
    sb.append(product_id);
    sb.append(", ");
    sb.append("bcdDevice: ");
    sb.append(bcdDevice);
    return sb.toString();
  }
}
