/*
 * Stand-in for the cloud gateway that the secure DoIP client (006, GateWayConnection) logs in to.
 * TLS login on 127.0.0.1 ("hello", then "user:password", answered with
 * "ok:<token>:<AES key>:127.0.0.1:<data port>", or "reset:<host>:<port>" when redirecting), then a
 * plain TCP data channel where, after the token line, every frame is an AES/CBC/PKCS5 (zero IV)
 * 16-byte header plus an optional encrypted payload: version handshake, AMQP set-up steps (each
 * acknowledged), AMQP publish/deliver (routed by the declared bindings, as the broker behind the
 * gateway does), HTTP requests (served from a small resource store, as the backend behind it: a
 * POSTed record of its collections gets an id, the upload of a record's data is answered with the
 * record) and keep-alives. All instances share one certificate, self-signed at start-up for
 * localhost, 127.0.0.1 and *.vendor.example (the cloud domain the program's host names end in).
 * Standalone: java stubs.gateway.CloudGateway [port=9443] [user] [password] [trust store to write]
 * prints each login, AMQP set-up step, publish (body in hex) and HTTP request, and reads commands
 * on stdin: "deliver <exchange> <routing key> <hex body>" and "store <path> <body>".
 */
package stubs.gateway;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.*;
import java.security.cert.*;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

public class CloudGateway implements Closeable {
    private static final String[] AMQP = {"CONNECT", "DISCONNECT", "EXCHANGE_DECLARE", "QUEUE_DECLARE", "QUEUE_BIND", "CONSUME"};
    private static final InetAddress LOOPBACK = loopback();
    /** The backend's record collections (as the program's uploads name them) and the id field of each. */
    private static final Map<String, String> COLLECTIONS = Map.of("configuration", "configurationID",
            "installation_user", "installationUserID", "installation_group", "installationGroupID");

    private static KeyPair keys;
    private static X509Certificate cert;

    public final X509Certificate certificate;
    /** Users whose login was accepted (or redirected). */
    public final List<String> logins = Collections.synchronizedList(new ArrayList<>());
    /** AMQP set-up steps in arrival order, e.g. "QUEUE_BIND Q.u;X.1.IN;1.sync.#;". */
    public final List<String> setup = Collections.synchronizedList(new ArrayList<>());
    /** Published messages as "exchange routingKey data", the data one character a byte (ISO-8859-1). */
    public final BlockingQueue<String> published = new LinkedBlockingQueue<>();
    /** Backend resources by URL path. */
    public final Map<String, byte[]> resources = new ConcurrentHashMap<>();

    private final String user, password;
    private final SSLServerSocket tls;
    private final ServerSocket data;
    private final Map<String, byte[]> sessionKeys = new ConcurrentHashMap<>();
    private final List<String[]> bindings = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong();
    private volatile String consumer, redirect;
    private volatile Session session;
    private volatile boolean print;

    public CloudGateway(int port, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        synchronized (CloudGateway.class) {
            if (cert == null) {
                keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
                cert = selfSigned(keys);
            }
        }
        certificate = cert;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null);
        ks.setKeyEntry("gw", keys.getPrivate(), new char[0], new java.security.cert.Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, LOOPBACK);
        data = new ServerSocket(0, 50, LOOPBACK);
        spawn(this::acceptLogins);
        spawn(this::acceptData);
    }

    public int tlsPort() {
        return tls.getLocalPort();
    }

    /** Answer further logins with "reset:host:port", sending the client to another gateway. */
    public void redirectTo(String host, int port) {
        redirect = host + ":" + port;
    }

    /** A client context that trusts this gateway's certificate. */
    public SSLContext clientContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null);
        ks.setCertificateEntry("gw", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * Writes a trust store holding this gateway's certificate, for a client JVM's
     * -Djavax.net.ssl.trustStore (JKS: its certificates are read without a store password).
     */
    public void writeTrustStore(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null);
        ks.setCertificateEntry("gateway", certificate);
        try (OutputStream out = Files.newOutputStream(Paths.get(file))) {
            ks.store(out, "changeit".toCharArray());
        }
    }

    /** Routes a message as the broker would; true when it matched a binding of the consumed queue. */
    public boolean deliver(String exchange, String routingKey, byte[] body) throws IOException {
        Session s = session;
        boolean routed = exchange.isEmpty() ? routingKey.equals(consumer) : bindings.stream().anyMatch(b -> b[0].equals(consumer)
                && b[1].equals(exchange) && routingKey.matches(b[2].replace(".", "\\.").replace("*", "[^.]+").replace("#", ".*")));
        if (s == null || !routed) return false;
        String payload = exchange + ";" + routingKey + ";" + Base64.getEncoder().encodeToString(body) + ";";
        s.send(header(2, 0, 7), payload.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private void acceptLogins() {
        while (!tls.isClosed()) {
            try (Socket s = tls.accept()) {
                s.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                if (!"hello".equals(in.readLine())) continue;
                out.write("hello\n");
                out.flush();
                String credentials = in.readLine();
                if (!(user + ":" + password).equals(credentials)) { // refused: closed without a reply
                    note("login refused: " + credentials);
                    continue;
                }
                logins.add(user);
                note("login " + user + (redirect == null ? "" : ", sent on to " + redirect));
                if (redirect != null) {
                    out.write("reset:" + redirect + "\n");
                } else {
                    byte[] key = new byte[16];
                    new SecureRandom().nextBytes(key);
                    String token = UUID.randomUUID().toString().replace("-", "");
                    sessionKeys.put(token, key);
                    out.write("ok:" + token + ":" + Base64.getEncoder().encodeToString(key) + ":127.0.0.1:" + data.getLocalPort() + "\n");
                }
                out.flush();
            } catch (IOException e) {
                // a failed login only ends that connection
            }
        }
    }

    private void acceptData() {
        while (!data.isClosed()) {
            try {
                spawn(new Session(data.accept()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private class Session implements Runnable {
        private final Socket socket;
        private final DataInputStream in;
        private byte[] key;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
        }

        public void run() {
            try (Socket s = socket) {
                StringBuilder token = new StringBuilder();
                for (int c; (c = in.read()) != '\n' && c >= 0; ) if (c != '\r') token.append((char) c);
                key = sessionKeys.remove(token.toString());
                if (key == null) return; // unknown token: no key to talk with
                send(header(1, 1, 0), null);
                byte[] h = read(null);
                send(header(1, h[4] == 4 && h[5] == 1 ? 1 : 0, 1), null);
                session = this;
                while (true) {
                    byte[][] payload = new byte[1][];
                    h = read(payload);
                    String text = payload[0] == null ? "" : new String(payload[0], StandardCharsets.UTF_8);
                    if (h[4] == 0) {
                        send(header(0, -h[5], 0), null);
                    } else if (h[4] == 2 && h[6] < AMQP.length) {
                        String[] f = text.split(";");
                        if (h[6] == 4) bindings.add(f);
                        if (h[6] == 5) consumer = f[0];
                        setup.add(AMQP[h[6]] + " " + text);
                        note(AMQP[h[6]] + " " + text);
                        send(header(1, 1, 2), null);
                    } else if (h[4] == 2 && h[6] == 6) {
                        String[] f = text.split(";");
                        byte[] body = Base64.getDecoder().decode(f[2]);
                        published.add(f[0] + " " + f[1] + " " + new String(body, StandardCharsets.ISO_8859_1));
                        note("publish " + f[0] + " " + f[1] + " " + HexFormat.ofDelimiter(" ").formatHex(body));
                        deliver(f[0], f[1], body);
                    } else if (h[4] == 3) {
                        http(h, payload[0]);
                    }
                }
            } catch (Exception e) {
                // connection closed
            } finally {
                if (session == this) session = null;
            }
        }

        /** url;base64(user:pass);contentType;contentLength;body; - answered with status and body. */
        private void http(byte[] h, byte[] p) throws IOException {
            int[] sep = new int[4];
            for (int i = 0, n = 0; n < 4; i++) if (p[i] == ';') sep[n++] = i;
            String[] f = new String(p, 0, sep[3], StandardCharsets.UTF_8).split(";", -1);
            byte[] body = f[3].isEmpty() ? new byte[0] : Arrays.copyOfRange(p, sep[3] + 1, sep[3] + 1 + Integer.parseInt(f[3]));
            String path = URI.create(f[0]).getPath();
            String auth = new String(Base64.getDecoder().decode(f[1]), StandardCharsets.UTF_8);
            String collection = path.substring(path.lastIndexOf('/', path.length() - 2) + 1, path.length() - 1);
            String idField = COLLECTIONS.get(collection);
            int status = 200;
            byte[] reply = body;
            if (!auth.equals(user + ":" + password)) {
                status = 401;
                reply = new byte[0];
            } else if (h[6] == 0 || h[6] == 3) {
                reply = h[6] == 0 ? resources.get(path) : resources.remove(path);
                if (reply == null && h[6] == 0 && idField != null) reply = records(collection);
                status = reply == null ? 404 : 200;
            } else if (h[6] == 2 && idField != null) {
                // a new record: the backend numbers it, keeps it at /<collection>/<id>/ and answers with it
                long id = ids.incrementAndGet();
                String json = new String(body, StandardCharsets.UTF_8), field = "\"" + idField + "\":";
                json = json.contains(field) ? json.replaceFirst(field + "-?\\d+", field + id)
                        : "{" + field + id + (json.length() > 2 ? "," : "") + json.substring(1);
                reply = json.getBytes(StandardCharsets.UTF_8);
                resources.put("/" + collection + "/" + id + "/", reply);
            } else {
                resources.put(path, body);
                if (path.endsWith("/data/")) { // a record's data: answered with the record
                    reply = resources.get(path.substring(0, path.length() - 5));
                    status = reply == null ? 404 : 200;
                }
            }
            note(new String[] {"GET", "PUT", "POST", "DELETE"}[h[6] & 3] + " " + f[0] + " " + new String(body, StandardCharsets.UTF_8) + " -> " + status);
            byte[] rh = header(3, h[5], h[6]);
            rh[7] = (byte) (status >> 8);
            rh[8] = (byte) status;
            send(rh, reply == null || reply.length == 0 ? null : reply);
        }

        /** The JSON array of the records kept at /<collection>/<id>/, by id. */
        private byte[] records(String collection) {
            StringJoiner all = new StringJoiner(",", "[", "]");
            resources.keySet().stream().filter(k -> k.matches("/" + collection + "/\\d+/"))
                    .sorted(Comparator.comparingLong(k -> Long.parseLong(k.split("/")[2])))
                    .forEach(k -> all.add(new String(resources.get(k), StandardCharsets.UTF_8)));
            return all.toString().getBytes(StandardCharsets.UTF_8);
        }

        /** Returns the 15-byte header; the decrypted payload, if any, goes to payload[0]. */
        private byte[] read(byte[][] payload) throws Exception {
            byte[] h = crypt(Cipher.DECRYPT_MODE, key, readFully(16));
            int length = ByteBuffer.wrap(h).getInt();
            if (payload != null) payload[0] = length > 0 ? crypt(Cipher.DECRYPT_MODE, key, readFully(length)) : null;
            return h;
        }

        private byte[] readFully(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        synchronized void send(byte[] header, byte[] payload) throws IOException {
            byte[] p = payload == null ? new byte[0] : crypt(Cipher.ENCRYPT_MODE, key, payload);
            ByteBuffer.wrap(header).putInt(p.length);
            OutputStream out = socket.getOutputStream();
            out.write(crypt(Cipher.ENCRYPT_MODE, key, header));
            out.write(p);
            out.flush();
        }
    }

    private static byte[] header(int protocol, int b5, int b6) {
        byte[] h = new byte[15];
        h[4] = (byte) protocol;
        h[5] = (byte) b5;
        h[6] = (byte) b6;
        return h;
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A minimal DER X.509 v3 certificate, CN=localhost, SAN localhost, 127.0.0.1 and *.vendor.example, ECDSA-SHA256. */
    private static X509Certificate selfSigned(KeyPair kp) throws Exception {
        HexFormat hex = HexFormat.of();
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
        Instant now = Instant.now();
        byte[] alg = der(0x30, hex.parseHex("06082a8648ce3d040302"));
        byte[] name = der(0x30, der(0x31, der(0x30, hex.parseHex("0603550403"), der(0x0c, "localhost".getBytes()))));
        byte[] validity = der(0x30, der(0x17, utc.format(now.minusSeconds(86400)).getBytes()),
                der(0x17, utc.format(now.plusSeconds(86400L * 365)).getBytes()));
        byte[] san = der(0x30, der(0x82, "localhost".getBytes()), der(0x87, new byte[] {127, 0, 0, 1}),
                der(0x82, "*.vendor.example".getBytes()));
        byte[] ext = der(0xa3, der(0x30, der(0x30, hex.parseHex("0603551d11"), der(0x04, san))));
        byte[] tbs = der(0x30, hex.parseHex("a003020102"), der(0x02, BigInteger.valueOf(now.toEpochMilli()).toByteArray()),
                alg, name, validity, name, kp.getPublic().getEncoded(), ext);
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        byte[] cert = der(0x30, tbs, alg, der(0x03, new byte[1], sig.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 128) {
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private void note(String line) {
        if (print) System.out.println(line);
    }

    private static void spawn(Runnable r) {
        Thread t = new Thread(r, "cloud-gateway");
        t.setDaemon(true);
        t.start();
    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        tls.close();
        data.close();
        Session s = session;
        if (s != null) s.socket.close();
    }

    /** Stdin: "deliver <exchange> <routing key> <hex body>" or "store <path> <body>". */
    public static void main(String[] args) throws Exception {
        CloudGateway gw = new CloudGateway(args.length > 0 ? Integer.parseInt(args[0]) : 9443,
                args.length > 1 ? args[1] : "user", args.length > 2 ? args[2] : "password");
        if (args.length > 3) gw.writeTrustStore(args[3]);
        gw.print = true;
        System.out.println("cloud gateway stand-in: TLS 127.0.0.1:" + gw.tlsPort() + ", data 127.0.0.1:" + gw.data.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] t = line.trim().split("\\s+", line.trim().startsWith("store") ? 3 : 4);
            if (t[0].equals("deliver") && t.length == 4 && t[3].replace(" ", "").matches("([0-9A-Fa-f]{2})+")) {
                boolean routed = gw.deliver(t[1], t[2], HexFormat.of().parseHex(t[3].replace(" ", "")));
                System.out.println(routed ? "delivered" : "not routed: no session or no binding of the consumed queue");
            } else if (t[0].equals("store") && t.length >= 2) {
                gw.resources.put(t[1], (t.length > 2 ? t[2] : "").getBytes(StandardCharsets.UTF_8));
                System.out.println("stored " + t[1]);
            } else if (!t[0].isEmpty()) {
                System.out.println("commands: deliver <exchange> <routing key> <hex body> | store <path> <body>");
            }
        }
        Thread.currentThread().join(); // without stdin, keep serving until killed
    }
}
