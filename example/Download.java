/*
 * Reads a host, comma-separated zones and protocols, and a target directory from the arguments,
 * then builds one Resource per URL, size and SHA-1 triple and downloads them in order through one
 * HttpDownloader. A StatsCollector prints progress, speed and time left. It gets the summed size
 * through onStart before the loop and one onNextFile call before each download. A download that
 * throws IOException is printed and the loop moves on.
 */
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import ru.cyvovex.slauncher.http.environment.HttpEnvironment;
import ru.cyvovex.slauncher.resources.downloader.http.HttpDownloader;
import ru.cyvovex.slauncher.resources.downloader.stats.StatsCollector;
import ru.cyvovex.slauncher.resources.type.Resource;

/**
 * Plays the launcher's part. Arguments: HOST ZONES PROTOCOLS DIR, then URL SIZE SHA1 for each
 * resource; zones and protocols are comma-separated, and a URL writes the host name as %hostname%
 * and is saved under DIR by its path.
 */
public class Download {

    public static void main(String[] args) throws Exception {
        HttpEnvironment environment = new HttpEnvironment(args[0], "%hostname%",
                List.of(args[1].split(",")), List.of(args[2].split(",")), "example-launcher/1.0");
        List<Resource> resources = new ArrayList<>();
        long bytesTotal = 0;
        // Triples start at index 4, and the i + 2 check drops an incomplete trailing triple, e.g.
        // 10 arguments give i = 4 and i = 7, so two resources.
        for (int i = 4; i + 2 < args.length; i += 3) {
            long size = Long.parseLong(args[i + 1]);
            // Everything up to the first '/' is dropped, so "%hostname%.%zone%/lib/a.jar" lands at
            // DIR/lib/a.jar; with no '/', indexOf gives -1 and the whole URL is kept.
            Path path = Path.of(args[3], args[i].substring(args[i].indexOf('/') + 1));
            resources.add(new Resource(args[i], path, size, args[i + 2]));
            bytesTotal += size;
        }

        try (StatsCollector collector = new StatsCollector(resources.size())) {
            collector.addProgressListener(progress -> System.out.printf("progress: %.0f%%%n", progress * 100));
            collector.addSpeedListener(speed -> System.out.println("speed: " + speed));
            collector.addTimeListener(time -> System.out.println("time left: " + time + " ms"));
            HttpDownloader downloader = new HttpDownloader(environment, collector);

            // The total includes files that later fail, so progress may not reach 100% when a
            // download fails.
            collector.onStart(bytesTotal);
            for (Resource resource : resources) {
                collector.onNextFile();
                try {
                    downloader.download(resource);
                    System.out.println("saved: " + resource.getPath());
                } catch (IOException e) {
                    System.out.println("failed: " + e);
                }
                System.out.println("files: " + collector.getFilesProcessed() + "/" + collector.getFilesTotal());
            }
        }
    }

}
