// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg (a whole transcoder, not rebuilt): "-i <in> <out>" passes the input's bytes unchanged to the output, like the other codec stand-ins.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong nextId = new AtomicLong(3000);
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ffmpeg");
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the arguments (without the program name) in the background: the file after "-i" is
     * copied to the last argument. rc 0 is success, 1 a missing input, a command of another
     * form or a failed copy.
     */
    public static long executeAsync(String command, ExecuteCallback callback) {
        long id = nextId.incrementAndGet();
        List<String> args = split(command);
        executor.execute(() -> {
            int rc;
            try {
                int i = args.indexOf("-i");
                if (i < 0 || i + 2 >= args.size()) {
                    throw new IllegalArgumentException("expected -i <in> <out>: " + command);
                }
                File in = new File(args.get(i + 1));
                File out = new File(args.get(args.size() - 1));
                Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                rc = 0;
            } catch (Exception e) {
                rc = 1;
            }
            if (callback != null) {
                callback.apply(id, rc);
            }
        });
        return id;
    }

    /** Splits on spaces; single or double quotes keep a part whole. */
    private static List<String> split(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        boolean any = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else cur.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                any = true;
            } else if (c == ' ') {
                if (any || cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
            }
        }
        if (any || cur.length() > 0) out.add(cur.toString());
        return out;
    }
}
