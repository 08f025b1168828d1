/*
 * Replacement for the command server (http://api.example/PRD/api/comandos/processacomando), which
 * can't be had here. It takes each POST body (a command in double quotes), keeps it, prints it with
 * its answer and answers the two characters the program parses:
 *   "01" + machine(6) + card(6) + yyMMddHHmmss  card use: 01 when the registry lets the card use
 *                                               that machine, 05 when only others, 06 when unknown
 *   "03" + machine + "01"/"02" + yyMMddHHmmss (status), "04" + machine + version: 01
 *   "9" + the rest of a stored command (an offline record uploaded): 01 when that command is one
 *                                               of the above, else 00
 *   anything else: 00
 * The registry is a text file: a card and the machines it may use on each line ('#' comments).
 * The program reaches it through the JVM's proxy properties http.proxyHost / http.proxyPort.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandServer {
    private final Map<String, List<String>> cards = new HashMap<>();
    private final HttpServer http;
    /** Every command received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public CommandServer(int port, Path registry) throws IOException {
        for (String line : Files.readAllLines(registry)) {
            String[] words = line.trim().split("\\s+");
            if (!words[0].isEmpty() && !words[0].startsWith("#"))
                cards.put(words[0], Arrays.asList(words).subList(1, words.length));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts one on a free port and points the JVM's proxy properties, so the program, at it. */
    public static CommandServer proxied(Path registry) throws IOException {
        CommandServer server = new CommandServer(0, registry);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    String answer(String command) {
        if (command.startsWith("9"))
            return answer("0" + command.substring(1)).equals("00") ? "00" : "01";
        if (command.matches("01.{12}\\d{12}")) {
            List<String> machines = cards.get(command.substring(8, 14));
            return machines == null ? "06" : machines.contains(command.substring(2, 8)) ? "01" : "05";
        }
        return command.matches("03.{6}0[12]\\d{12}|04.{7,}") ? "01" : "00";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String command = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                .replaceAll("^\"|\"$", "");
        String answer = answer(command);
        received.add(command);
        System.out.println("server: " + command + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        CommandServer server = new CommandServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("server: listening on 127.0.0.1:" + server.port());
    }
}
