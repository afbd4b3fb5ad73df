/*
 * Unlike the real services, it keeps objects only in this JVM's memory, so they vanish when it
 * stops. It also accepts every request without checking credentials or signatures.
 */
package cloudstub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.springframework.util.DigestUtils;
import org.springframework.util.StreamUtils;

/**
 * Stand-in for the cloud object storage servers (Aliyun OSS, Tencent COS, Huawei OBS), which these
 * machines cannot reach. One in-memory servlet answers the few S3-like calls the three real SDK
 * clients make: bucket head / create / acl, object put / get (with Range) / head / delete.
 * OSS and OBS: http://127.0.0.1:9000, path style (/bucket/key).
 * COS: https://hussar.cos.ap-guangzhou.myqcloud.com on 443 (stubs/hosts maps it to 127.0.0.1),
 * with a self-signed certificate made by keytool, trusted through javax.net.ssl.trustStore.
 */
public class CloudStubServer extends HttpServlet {

    public static final int HTTP_PORT = 9000;

    public static final int HTTPS_PORT = 443;

    public static final String COS_HOST = "hussar.cos.ap-guangzhou.myqcloud.com";

    private static final String STORE_PASSWORD = "cloudstub";

    private static final File WORK_DIR = new File(System.getProperty("java.io.tmpdir"), "hussar-cloud-stub");

    private static Tomcat tomcat;

    /**
     * bucket -> key -> bytes
     */
    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();

    /**
     * Starts the stand-in on 127.0.0.1; does nothing when it already runs.
     */
    public static synchronized void start() throws Exception {
        if (tomcat != null) {
            return;
        }
        File keyStore = new File(WORK_DIR, "cos.p12");
        WORK_DIR.mkdirs();
        if (!keyStore.exists() && keytool(keyStore) != 0) {
            throw new IllegalStateException("keytool could not make " + keyStore);
        }
        Tomcat server = new Tomcat();
        server.setBaseDir(new File(WORK_DIR, "tomcat").getPath());
        Connector http = new Connector();
        http.setPort(HTTP_PORT);
        http.setProperty("address", "127.0.0.1");
        // OBS sends the slashes of a key as %2F
        http.setEncodedSolidusHandling("decode");
        server.setConnector(http);

        Connector https = new Connector();
        https.setPort(HTTPS_PORT);
        https.setProperty("address", "127.0.0.1");
        https.setSecure(true);
        https.setScheme("https");
        https.setProperty("SSLEnabled", "true");
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.RSA);
        certificate.setCertificateKeystoreFile(keyStore.getAbsolutePath());
        certificate.setCertificateKeystorePassword(STORE_PASSWORD);
        certificate.setCertificateKeystoreType("PKCS12");
        sslHostConfig.addCertificate(certificate);
        https.addSslHostConfig(sslHostConfig);
        server.getService().addConnector(https);

        Context context = server.addContext("", null);
        Tomcat.addServlet(context, "cloud", new CloudStubServer());
        context.addServletMappingDecoded("/", "cloud");
        server.start();
        // only now: Tomcat's own HTTPS connector would take this store (a key entry only) as its trust store
        System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        tomcat = server;
    }

    private static int keytool(File keyStore) throws IOException, InterruptedException {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        return new ProcessBuilder(keytool, "-genkeypair", "-alias", "cos", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + COS_HOST, "-ext", "SAN=dns:" + COS_HOST,
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start().waitFor();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        String host = req.getServerName();
        String bucket;
        String key;
        if (host.endsWith(".myqcloud.com")) {
            // COS: virtual host style, <bucket>.cos.<region>.myqcloud.com/<key>
            bucket = host.substring(0, host.indexOf(".cos."));
            key = path.substring(1);
        } else {
            int slash = path.indexOf('/', 1);
            bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        String method = req.getMethod();
        Map<String, byte[]> objects = buckets.get(bucket);
        if (key.isEmpty()) {
            // Query strings are ignored here, so a PUT of a bucket's ACL is handled as bucket
            // creation and changes nothing.
            if ("PUT".equals(method)) {
                buckets.putIfAbsent(bucket, new ConcurrentHashMap<>());
            } else if (objects == null) {
                error(resp, method, "NoSuchBucket");
            } else if ("GET".equals(method)) {
                // Every existing bucket answers this same fixed private ACL, whatever was asked
                // for.
                resp.setContentType("application/xml");
                resp.getWriter().write("<AccessControlPolicy><Owner><ID/><DisplayName/></Owner><AccessControlList>"
                        + "<Grant>private</Grant></AccessControlList></AccessControlPolicy>");
            }
            return;
        }
        if (objects == null) {
            error(resp, method, "NoSuchBucket");
        } else if ("PUT".equals(method)) {
            byte[] data = StreamUtils.copyToByteArray(req.getInputStream());
            objects.put(key, data);
            resp.setHeader("ETag", etag(data));
        } else if ("DELETE".equals(method)) {
            objects.remove(key);
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if (!objects.containsKey(key)) {
            error(resp, method, "NoSuchKey");
        } else {
            send(req, resp, objects.get(key));
        }
    }

    /**
     * GET or HEAD of an object; "Range: bytes=a-b" answers 206 with those bytes.
     */
    private static void send(HttpServletRequest req, HttpServletResponse resp, byte[] data) throws IOException {
        int start = 0;
        int end = data.length - 1;
        String range = req.getHeader("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only bytes=a-b and bytes=a- are read here. The suffix form bytes=-n that HTTP allows
            // does not parse.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                end = Math.min(end, Integer.parseInt(bounds[1].trim()));
            }
            resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            resp.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        resp.setHeader("ETag", etag(data));
        // Last-Modified is the time of each read here, not the time of the upload as on the real
        // services.
        resp.setDateHeader("Last-Modified", System.currentTimeMillis());
        resp.setContentType("application/octet-stream");
        resp.setContentLength(end - start + 1);
        if ("GET".equals(req.getMethod())) {
            resp.getOutputStream().write(data, start, end - start + 1);
        }
    }

    private static void error(HttpServletResponse resp, String method, String code) throws IOException {
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        if (!"HEAD".equals(method)) {
            resp.setContentType("application/xml");
            resp.getOutputStream().write(("<Error><Code>" + code + "</Code><Message/><RequestId/><HostId/></Error>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String etag(byte[] data) {
        return "\"" + DigestUtils.md5DigestAsHex(data) + "\"";
    }
}
