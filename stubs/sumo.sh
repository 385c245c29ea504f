#!/bin/sh
# Stand-in for the drone's control program (the real one drives a Jumping Sumo and writes its
# camera's JPEG frames to a file). It prints the ready line, writes a few small JPEG images to
# sumo.mjpeg in its working directory, and logs each command line it reads on stdin to sumo.log.
echo "Jumping Sumo Sample"
jpeg='/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/wAALCAAIAAgBAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/APn+v//Z'
: > sumo.mjpeg
for i in 1 2 3; do
    echo "$jpeg" | base64 -d >> sumo.mjpeg
done
while read -r line; do
    echo "command: $line"
    echo "$line" >> sumo.log
done
