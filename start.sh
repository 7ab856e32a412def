#!/usr/bin/env bash
# Builds web'n'walk and starts the MIDlet in MicroEmulator's window (240x320, full screen, with WNW4.jad's properties).
# The phone is MicroEmulator's as it comes: no SIM values. Memory card roots c: and e: and the record stores live under
# target/me-home. The phone APIs of stubs/ (compiled into target/classes) load from the java class path, as the
# phone's own APIs do, and come first there (stubs' media Manager stands in for MicroEmulator's); the MIDlet's classes
# and resources load through MicroEmulator's MIDlet class loader.
# The stand-in server of stubs/server runs alongside (log: target/wnwserver.log) and stops with the emulator.
# JAVA_OPTS is handed to java, e.g. -Dname=value for a phone property. Needs an X display (DISPLAY); under Xvfb:
# xvfb-run -a ./start.sh
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
HOME_DIR="$PWD/target/me-home"
# the phone's own folders, named by fileconn.dir.*, are on both roots
mkdir -p "$HOME_DIR/.microemulator" "$HOME_DIR"/fs/{c,e}:/{Pictures,Music}
# MicroEmulator rewrites its config on exit, so it is written anew before each start
cat > "$HOME_DIR/.microemulator/config2.xml" <<XML
<config>
  <extensions>
    <extension>
      <className>org.microemu.cldc.file.FileSystem</className>
      <properties>
        <property name="fsRoot" value="$HOME_DIR/fs"/>
      </properties>
    </extension>
  </extensions>
  <system-properties>
    <system-property name="microedition.configuration" value="CLDC-1.1"/>
    <system-property name="fileconn.dir.photos" value="file:///c:/Pictures/"/>
    <system-property name="fileconn.dir.graphics" value="file:///c:/Pictures/"/>
    <system-property name="fileconn.dir.music" value="file:///c:/Music/"/>
    <system-property name="fileconn.dir.private" value="file:///c:/WNW4/"/>
  </system-properties>
</config>
XML
# the stand-in web'n'walk server (stubs/server) answers on 127.0.0.1:8080 while the emulator runs
stubs/server/run 8080 > target/wnwserver.log 2>&1 &
SERVER_PID=$!
trap 'kill $SERVER_PID 2>/dev/null' EXIT
java $JAVA_OPTS -Duser.home="$HOME_DIR" -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --logCallLocation false --resizableDevice 240 320 \
  --appclasspath target/classes WNW4.WNW4Midlet --propertiesjad "$PWD/WNW4.jad" "$@"
