// Stand-in for the vendor's file servers (device catalog version and file, latest firmware version
// text, firmware and bootloader images): every http(s) URL the app opens is answered from the file
// <folder>/<host>/<path> (default folder stubs/server), or with 404 when there is no such file.
package cloud.elrarex.bledebug.stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FakeFileServer
{
    /**
     * The folder served, kept as a system property: the URL handler factory can be set only once
     * per JVM, while Robolectric loads this class again in each sandbox's class loader. The
     * property is also the "installed" flag.
     */
    private static final String FOLDER_PROPERTY = "cloud.elrarex.bledebug.stubs.FakeFileServer.folder";

    private FakeFileServer()
    {
    }

    /** Serves stubs/server (relative to the working directory, the project root under Maven). */
    public static void install()
    {
        install(new File("stubs/server"));
    }

    /** Serves the given folder from now on. */
    public static void install(File folder)
    {
        if (System.getProperty(FOLDER_PROPERTY) == null)
        {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol) ? new Handler() : null);
        }
        System.setProperty(FOLDER_PROPERTY, folder.getAbsolutePath());
    }

    private static final class Handler extends URLStreamHandler
    {
        @Override
        protected URLConnection openConnection(URL url)
        {
            return new Connection(url, new File(System.getProperty(FOLDER_PROPERTY), url.getHost() + url.getPath()));
        }
    }

    private static final class Connection extends HttpURLConnection
    {
        private final File file;
        private byte[] body;
        private String contentType;

        Connection(URL url, File file)
        {
            super(url);
            this.file = file;
        }

        @Override
        public void connect() throws IOException
        {
            if (connected) return;

            if (file.isFile())
            {
                responseCode = HTTP_OK;
                body = Files.readAllBytes(file.toPath());
                String name = file.getName();
                if (name.endsWith(".json") || name.endsWith(".php")) contentType = "application/json; charset=UTF-8";
                else if (name.endsWith(".txt")) contentType = "text/plain; charset=UTF-8";
                else contentType = "application/octet-stream";
            }
            else
            {
                responseCode = HTTP_NOT_FOUND;
                body = "Not Found".getBytes(StandardCharsets.UTF_8);
                contentType = "text/plain; charset=UTF-8";
            }
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException
        {
            connect();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            connect();
            if (responseCode >= 400) throw new FileNotFoundException(url.toString());
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream()
        {
            return connected && responseCode >= 400 ? new ByteArrayInputStream(body) : null;
        }

        @Override
        public int getContentLength()
        {
            return connected ? body.length : -1;
        }

        @Override
        public Map<String, List<String>> getHeaderFields()
        {
            if (!connected) return Collections.emptyMap();

            Map<String, List<String>> headers = new HashMap<>();
            headers.put("Content-Type", Collections.singletonList(contentType));
            headers.put("Content-Length", Collections.singletonList(String.valueOf(body.length)));
            return headers;
        }

        @Override
        public void disconnect()
        {
            connected = false;
        }

        @Override
        public boolean usingProxy()
        {
            return false;
        }
    }
}
