#!/bin/bash
# Starts the app on MicroEmulator with the stand-ins of stubs/ (see stubs/README.md).
# Usage: ./run.sh [run-folder]        (default ./run; everything the phone keeps lives there)
# It also starts the server stand-in (standin.Servers, accounts from stubs/accounts.txt, its log in
# run/server.log, uploads in run/server/uploads) unless one already answers on HTTP_PORT, so a second
# phone started with another run folder (./run.sh run/bob) shares the first one's server.
#   HTTP_PORT   port of the server stand-in (default 8080); the emulator's HTTP goes through it as proxy
#   EMULATOR_DIR folder with pelravik-stubs.jar and the MicroEmulator jars (default target/emulator)
#   JAD         the app's descriptor (default target/PelraVik.jad)
#   SERVER_DIR  where a server started here keeps its log (server.log) and data (server/) (default run)
#   CHAT_PORT   another port for the chat stand-in (default: the JAD's Chat-Address, 5222); the phone then
#               gets a copy of the JAD in the run folder that names it
# What the run folder holds:
#   home/.microemulator/config2.xml  MicroEmulator's config (user.home points here): registers the jsr-75
#                                    FileSystem with the root folder phone/; record stores live here too
#   phone/c/photos/                  file:///c/photos/  fileconn.dir.photos (sample PNGs put in at first start)
#   phone/c/tones/                   file:///c/tones/   fileconn.dir.tones
#   phone/e/                         file:///e/         fileconn.dir.memorycard
#   phonebook.txt                    the phone book (pim.contacts.file; format: "Name;number[;number...]")
#   sms-outbox.txt                   every SMS the app sends (sms.outbox.file; also printed on the console)
set -e
cd "$(dirname "$0")"
RUN=${1:-./run}
mkdir -p "$RUN"
RUN=$(cd "$RUN" && pwd)
EMU=${EMULATOR_DIR:-target/emulator}
JAD=${JAD:-target/PelraVik.jad}
HTTP_PORT=${HTTP_PORT:-8080}

mkdir -p "$RUN/home/.microemulator" "$RUN/phone/c/photos" "$RUN/phone/c/tones" "$RUN/phone/e"
if [ ! -f "$RUN/home/.microemulator/config2.xml" ]; then
    cat > "$RUN/home/.microemulator/config2.xml" <<XML
<config>
  <extensions>
    <extension>
      <className>org.microemu.cldc.file.FileSystem</className>
      <properties>
        <property name="fsRoot" value="$RUN/phone"/>
      </properties>
    </extension>
  </extensions>
</config>
XML
fi
if [ -z "$(ls "$RUN/phone/c/photos")" ]; then
    java -Djava.awt.headless=true -cp "$EMU/pelravik-stubs.jar" standin.SamplePhotos "$RUN/phone/c/photos" 4
fi
if [ ! -f "$RUN/phonebook.txt" ]; then
    cat > "$RUN/phonebook.txt" <<'TXT'
# The phone book: one contact a line, "Name;number[;number...]"; lines starting with # are skipped.
Anna Berg;+46701234567;+4681234567
Bo Ek;+46707654321
Carla Diaz;+34612345678
TXT
fi

if [ -n "$CHAT_PORT" ]; then
    sed -e "s#^Chat-Address: .*#Chat-Address: socket://localhost:$CHAT_PORT#" \
        -e "s#^MIDlet-Jar-URL: .*#MIDlet-Jar-URL: file://$(cd "$(dirname "$JAD")" && pwd)/PelraVik.jar#" "$JAD" > "$RUN/PelraVik.jad"
    JAD="$RUN/PelraVik.jad"
    SERVER_OPTS="--chat-port $CHAT_PORT ${SERVER_OPTS:-}"
fi
if ! (exec 3<>/dev/tcp/localhost/"$HTTP_PORT") 2>/dev/null; then
    SERVER_DIR=${SERVER_DIR:-run}
    mkdir -p "$SERVER_DIR"
    java -cp "$EMU/pelravik-stubs.jar" standin.Servers --accounts stubs/accounts.txt --data "$SERVER_DIR/server" \
        --http-port "$HTTP_PORT" ${SERVER_OPTS:-} > "$SERVER_DIR/server.log" 2>&1 &
    SERVER_PID=$!
    trap 'kill $SERVER_PID 2>/dev/null' EXIT
    sleep 1
fi

java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$HTTP_PORT" \
    -Duser.home="$RUN/home" \
    -Dfileconn.dir.photos=file:///c/photos/ \
    -Dfileconn.dir.tones=file:///c/tones/ \
    -Dfileconn.dir.memorycard=file:///e/ \
    -Dvideo.snapshot.encodings="encoding=jpeg encoding=png" \
    -Dsupports.audio.capture=true \
    -Dpim.contacts.file="$RUN/phonebook.txt" \
    -Dsms.outbox.file="$RUN/sms-outbox.txt" \
    -cp "$EMU/pelravik-stubs.jar:$EMU/*" \
    org.microemu.app.Main "$JAD"
