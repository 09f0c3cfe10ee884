/*
 * Stand-in for the maker's GSLB web server, which SidAudioManager asks for the phone's audio configuration.
 * A JDK HTTP server on 127.0.0.1 and a free port, answering from the table of phone to mode given at its start.
 */
package com.obtania.sidsdk.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GslbServer implements AutoCloseable
{
  private static final String PATH = "/gslb_web/audiocfg_query";

  private final HttpServer server;

  public GslbServer(Map<String, String> modes) throws IOException
  {
    final Map<String, String> table = new HashMap<>(modes);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(PATH, exchange -> {
      String phone = "";
      String query = exchange.getRequestURI().getRawQuery();
      if (query != null && query.startsWith("phone="))
      {
        phone = URLDecoder.decode(query.substring("phone=".length()), StandardCharsets.UTF_8);
      }
      String mode = table.getOrDefault(phone, "null");
      byte[] body = ("{\"audio-configure\":[{\"phone\":\"" + phone + "\",\"mode\":\"" + mode + "\"}]}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
  }

  /** The query URL, to which SidAudioManager appends the phone's name. */
  public String audioConfigQueryUrl()
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?phone=";
  }

  @Override
  public void close()
  {
    server.stop(0);
  }
}
