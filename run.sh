#!/usr/bin/env bash
# Starts the built card reader bundle in Apache Felix with the HTTP service on port 8080 and the
# stand-ins of stubs/ (with javax.usb) on the framework's class path. Standard input is the
# stand-ins' console (see README). Java options, such as -Dusb.devices=0c27:3bfa:0100, may be given
# as arguments. Ctrl-C stops the framework and with it the bundle.
set -e
cd "$(dirname "$0")"
run=target/felix
mkdir -p $run/card
cp target/card-reader-1.0.jar $run/card/
cp -u src/main/config/app.config $run/card/
# The HTTP service's bundles start at level 1, the card reader after them at level 2.
exec java -cp "$run/lib/*" \
  -Dfelix.auto.deploy.dir=$run/bundle -Dfelix.auto.deploy.action=install,start \
  -Dfelix.auto.start.2=file:$PWD/$run/card/card-reader-1.0.jar -Dorg.osgi.framework.startlevel.beginning=2 \
  -Dorg.osgi.framework.storage=$run/cache -Dorg.osgi.framework.storage.clean=onFirstInit \
  -Dorg.osgi.service.http.port=8080 \
  -Dorg.osgi.framework.system.packages.extra=javax.usb,javax.usb.event,javax.usb.util,com.ricoh.auth,com.ricoh.auth.provider,jp.co.ricoh.dsdk.osgi.service.comManager,jp.co.ricoh.dsdk.panel,jp.co.ricoh.dsdk.panel.event,jp.co.ricoh.dsdk.system,jp.co.ricoh.dsdk.util,jp.co.ricoh.dsdk.util.usb \
  "$@" org.apache.felix.main.Main
