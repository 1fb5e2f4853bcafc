#!/usr/bin/env bash
# Starts the game (target/game.jad) in MicroEmulator's window; see README.md.
#   ./run.sh [--bt] [--id NAME] [more MicroEmulator options, e.g. --resizableDevice 240 320]
# Builds first when the jar or JAD is missing or older than pom.xml, src/ or stubs/. Starts, when
# not yet running, the stand-in update server (127.0.0.1:$UPDATE_PORT), with --bt the emulated
# Bluetooth radio (127.0.0.1:$RADIO_PORT), and Xvfb :77 when DISPLAY is unset. Sent SMS go to
# target/run/outbox.txt; server logs to target/run/. JAD=FILE starts another JAD. With --id NAME
# the game's files (RMS) live in ~/.microemulator/NAME/.microemulator/.
set -euo pipefail
cd "$(dirname "$0")"
UPDATE_PORT=${UPDATE_PORT:-18080}
RADIO_PORT=${RADIO_PORT:-18099}
JAD=${JAD:-target/game.jad}
RUN=target/run

bt=0
args=()
jvm=(-Dsupports.mixing=false -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$UPDATE_PORT")
while [ $# -gt 0 ]; do
	case $1 in
	--bt) bt=1 ;;
	# MicroEmulator's Main ignores --id for its files: a home of its own keeps the RMS apart.
	--id) args+=("$1" "$2") && jvm+=(-Duser.home="$HOME/.microemulator/$2") && shift ;;
	*) args+=("$1") ;;
	esac
	shift
done

if [ ! -f target/game.jar ] || [ ! -f target/game.jad ] ||
	[ -n "$(find pom.xml src stubs -newer target/game.jad | head -1)" ]; then
	mvn -B -q package -DskipTests
fi
mkdir -p "$RUN"
if [ ! -s "$RUN/classpath" ] || [ pom.xml -nt "$RUN/classpath" ]; then
	mvn -B -q dependency:build-classpath -Dmdep.outputFile="$RUN/classpath"
fi
# The stand-ins first; bluecove comes last in the file (pom.xml declares it last).
CP=target/game-stubs.jar:$(cat "$RUN/classpath")
# The phone: MicroEmulator's default device as a keypad phone (no touch screen). With pointer
# events the game puts a touch pad under its screen, and MicroEmulator then draws the canvas as
# not full screen, cut off at the bottom.
if [ ! -s "$RUN/device/keypad.xml" ]; then
	mkdir -p "$RUN/device"
	jar=$(tr ':' '\n' <"$RUN/classpath" | grep '/microemu-javase-[0-9]')
	(cd "$RUN/device" && jar xf "$jar" org/microemu/device/default/device.xml)
	sed -e 's#src="\([^"/]*\)"#src="/org/microemu/device/default/\1"#' \
			-e 's#<haspointerevents>true#<haspointerevents>false#' \
			-e 's#<haspointermotionevents>true#<haspointermotionevents>false#' \
		"$RUN/device/org/microemu/device/default/device.xml" >"$RUN/device/keypad.xml"
fi
CP=$RUN:$CP

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
serve() { # PORT LOG CLASS ARGS...: start a server unless its port answers already
	local port=$1 log=$2
	shift 2
	up "$port" && return
	nohup java -cp "$CP" "$@" >"$RUN/$log" 2>&1 &
	for _ in $(seq 100); do up "$port" && return; sleep 0.2; done
	echo "run.sh: server on port $port did not start, see $RUN/$log" >&2
	exit 1
}

latest=$(sed -n 's/^MIDlet-Version: *//p' "$JAD" | tr -d '\r')
serve "$UPDATE_PORT" update.log org.standin.UpdateServer --port "$UPDATE_PORT" \
	--latest "${UPDATE_LATEST:-$latest}" --url http://update.example/game.jad

jvm+=(-Dsms.outbox="$PWD/$RUN/outbox.txt")
# No sound card: ALSA's null device stands in for it, so the MIDI music opens and plays.
[ -e /dev/snd ] || export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/alsa-null.conf
if [ $bt = 1 ]; then
	serve "$RADIO_PORT" radio.log org.standin.RadioServer --port "$RADIO_PORT"
	jvm+=(-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=127.0.0.1
		-Dbluecove.emu.rmiRegistryPort="$RADIO_PORT")
fi

if [ -z "${DISPLAY:-}" ]; then
	export DISPLAY=:77
	if ! kill -0 "$(tr -d ' ' 2>/dev/null </tmp/.X77-lock)" 2>/dev/null; then
		nohup Xvfb :77 -screen 0 1024x768x24 -nolisten tcp >"$RUN/xvfb.log" 2>&1 &
		for _ in $(seq 50); do [ -e /tmp/.X11-unix/X77 ] && break; sleep 0.2; done
	fi
fi

exec java -cp "$CP" "${jvm[@]}" org.microemu.app.Main --device device/keypad.xml "${args[@]}" "$JAD"
