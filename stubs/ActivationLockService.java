/*
 * Stand-in for the activation-lock web service that CaptchaLoader and ResultLoader call, which
 * can't be reached here. It serves the two paths they use on localhost: a new captcha (a random
 * code drawn on a JPEG) and a check of a serial number against the device table in
 * stubs/devices.csv. Point the app at it with -Dactivationlock.server=<its address>.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Keeps each issued five-character captcha code in memory under a random id, and a check always
 * removes that id's code first, so a code serves one check only, whether it matches or not. The
 * result travels in the JSON statusCode with HTTP status always 200: "403" for a missing or
 * mismatched code (compared case-insensitively), "400" for a serial not in the table, and "200"
 * with the row's locked flag and any display name.
 */
public class ActivationLockService {

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final ObjectMapper mapper = new ObjectMapper();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String[]> devices = new HashMap<>();
    private final HttpServer server;

    public ActivationLockService(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/devices.csv"))) {
            String[] device = line.split(",", -1);
            devices.put(device[0], device);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fmipalcservice/client/getCaptchaImage", exchange -> answer(exchange, captcha()));
        server.createContext("/fmipalcservice/client/checkActivationLock",
                exchange -> answer(exchange, check(mapper.readTree(exchange.getRequestBody()))));
        server.start();
    }

    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The code of a captcha this service issued and that no check has used yet. Tests call it. */
    public String codeOf(String captchaId) {
        return codes.get(captchaId);
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> captcha() throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        String id = UUID.randomUUID().toString();
        codes.put(id, code.toString());

        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(code.toString(), 14, 29);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("captchaContext", Map.of("id", id));
        answer.put("image", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg.toByteArray()));
        return answer;
    }

    private Map<String, Object> check(JsonNode request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        String code = codes.remove(request.path("captchaContext").path("id").asText());
        if (code == null || !code.equalsIgnoreCase(request.path("captchaCode").asText())) {
            answer.put("statusCode", "403");
            return answer;
        }
        String[] device = devices.get(request.path("deviceId").asText());
        if (device == null) {
            answer.put("statusCode", "400");
            return answer;
        }
        answer.put("statusCode", "200");
        answer.put("locked", Boolean.parseBoolean(device[1]));
        answer.put("deviceId", device[0]);
        if (!device[2].isEmpty()) {
            answer.put("deviceDisplayName", device[2]);
        }
        answer.put("serverTimeAsEpoch", System.currentTimeMillis());
        return answer;
    }

    private static void answer(HttpExchange exchange, Map<String, Object> body) throws IOException {
        byte[] json = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }

    /** Starts the service on the port given (0 or none: a free one) and prints its address. */
    public static void main(String[] args) throws IOException {
        System.out.println(new ActivationLockService(args.length > 0 ? Integer.parseInt(args[0]) : 0).address());
    }
}
