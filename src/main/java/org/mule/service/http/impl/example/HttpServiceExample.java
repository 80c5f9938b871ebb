package org.mule.service.http.impl.example;

import java.util.concurrent.CountDownLatch;

import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.impl.service.HttpServiceImplementation;
import org.mule.service.http.impl.service.server.ErrorAwareResponseStatusCallback;

/**
 * Does the host runtime's part: starts a server on localhost, on the port given as the first
 * argument (8081 by default), whose handler at /echo answers with the request's header names, and
 * runs until it is stopped.
 */
public class HttpServiceExample {

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
    HttpServer server = new HttpServiceImplementation().getServerFactory()
        .create(new HttpServerConfiguration.Builder().setHost("localhost").setPort(port).setName("example").build());
    server.addRequestHandler("/echo", (reqCtx, respCb) -> respCb.responseReady(
        HttpResponse.builder().statusCode(200)
            .entity(new ByteArrayHttpEntity(("Header names: " + reqCtx.getRequest().getHeaderNames()).getBytes()))
            .build(),
        new ErrorAwareResponseStatusCallback()));
    server.start();
    System.out.println("Listening on http://localhost:" + port + "/echo (Ctrl-C stops it)");
    CountDownLatch stopped = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      server.stop();
      server.dispose();
      stopped.countDown();
    }));
    stopped.await();
  }
}
