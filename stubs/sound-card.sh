#!/bin/sh
# Stand-in for a sound card (speakers and microphone): PulseAudio with a null sink, whose monitor
# is the default capture source, so a file played into it (paplay stubs/voice.wav) reaches the
# microphone. Java Sound finds it through ALSA's "default" device. Nothing is started when a
# sound server already runs.
pactl info >/dev/null 2>&1 && exit 0
pulseaudio --daemonize --exit-idle-time=-1 --load="module-null-sink sink_name=card"
pactl set-default-sink card
pactl set-default-source card.monitor
