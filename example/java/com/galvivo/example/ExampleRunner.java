package com.galvivo.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the example: reads one JSON request per line from the file given by -Drequests=FILE
 * (example/requests.txt when none is given), passes each to HivePlugin and prints the immediate
 * answer and every reply. Lines that are empty or start with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("requests", "example/requests.txt");
        Host host = new Host();
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                System.out.println("request " + line);
                System.out.println("answer " + host.call(line));
            }
        } finally {
            host.server.stop();
        }
    }
}
