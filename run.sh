#!/bin/sh
# Builds the game and starts it in MicroEmulator's window (it needs a display, e.g. Xvfb's).
# Record stores (the save and the unlock record) are kept in .emulator/ of this folder.
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile=target/host.classpath || exit 1
exec java -Duser.home="$PWD/.emulator" -cp "$(cat target/host.classpath)" org.microemu.app.Main \
    --rms file --appclasspath target/classes game.ui.CatMID "$@"
