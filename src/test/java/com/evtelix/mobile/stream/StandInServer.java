package com.evtelix.mobile.stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the video server stand-in (stubs/server) as its README command does, on free loopback
 * ports, and keeps what it logs.
 */
public final class StandInServer implements AutoCloseable {

    private static final Pattern PORTS = Pattern.compile("http 127\\.0\\.0\\.1:(\\d+), stream 127\\.0\\.0\\.1:(\\d+)");

    public final int httpPort;
    public final int streamPort;
    private final Process process;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(String... options) throws Exception {
        // Port 0 lets the operating system pick free ports; the caller's options are appended
        // after these fixed ones.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/server/VideoServerStandIn.java", "--http-port", "0", "--stream-port", "0"));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Matcher ports = null;
        // Lines up to and including the ports line are echoed but not stored in lines, so logged
        // never sees them.
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            System.out.println("[server] " + line);
            ports = PORTS.matcher(line);
            if (ports.find()) {
                break;
            }
        }
        // Null means the process printed nothing. find(0) fails when output ended without a ports
        // line; otherwise it finds the match again so group can be read.
        if (ports == null || !ports.find(0)) {
            throw new IllegalStateException("the server stand-in did not start");
        }
        httpPort = Integer.parseInt(ports.group(1));
        streamPort = Integer.parseInt(ports.group(2));
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    System.out.println("[server] " + line);
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The lines logged so far that contain the text. */
    public List<String> logged(String text) {
        List<String> found = new ArrayList<>();
        // Iterating a synchronizedList requires holding its lock, or the reader thread's add could
        // throw ConcurrentModificationException.
        synchronized (lines) {
            for (String line : lines) {
                if (line.contains(text)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
