/*
 * Runs a JDK HttpServer on a free loopback port with a cached thread pool, so a held response does
 * not block other requests. Each response writes BODY in three 1000-byte chunks. On slow paths the
 * handler counts down requested and waits on the released semaphore between chunks, so a test can
 * catch a transfer in the middle with awaitSlowRequest and then let it go with release. The static
 * helpers register LocalBroadcastManager receivers that pass matching intents to a consumer or
 * collect them in a list, and names strips the action prefixes.
 */
package com.mivorio.dev665279.app798772;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Serves BODY on loopback: paths ending in ".mp3" as audio/mpeg, others as text/html. A path
 * starting with "/slow" holds back after the first 1000 bytes and again after the next 1000, each
 * time until release() (or close()).
 */
final class AudioServer implements AutoCloseable {
    /**
     * Each byte is its index cast to a byte, so the values repeat every 256 positions.
     */
    static final byte[] BODY = new byte[3000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    private final HttpServer server;
    private final CountDownLatch requested = new CountDownLatch(1);
    private final Semaphore released = new Semaphore(0);
    private volatile boolean sentAll;

    AudioServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The length is sent first as 3000, so a client knows the full size even while the
            // body is held back.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            for (int sent = 0; sent < BODY.length; sent += 1000) {
                out.write(BODY, sent, 1000);
                out.flush();
                // requested is a one-shot latch: only the first hold wakes awaitSlowRequest, and
                // the second countDown does nothing.
                if (path.startsWith("/slow") && sent < 2000) {
                    requested.countDown();
                    hold();
                }
            }
            out.close();
            sentAll = true;
        });
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    void awaitSlowRequest() throws InterruptedException {
        // Returns after 10 seconds even if no slow request came, without failing.
        requested.await(10, TimeUnit.SECONDS);
    }

    private void hold() {
        try {
            // A permit or the 10-second timeout ends the hold, so a handler that is never released
            // still finishes.
            released.tryAcquire(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void release() {
        released.release();
    }

    /** True once a response went out whole. */
    boolean sentAll() {
        return sentAll;
    }

    @Override
    public void close() {
        // 100 permits free any handler still held, up to 100 holds, before the server stops.
        released.release(100);
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Hands each local broadcast with one of the actions (category DEFAULT) to each. */
    static void listen(Context context, Consumer<Intent> each, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying category DEFAULT matches only a filter that lists it; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                each.accept(intent);
            }
        }, filter);
    }

    static List<Intent> capture(Context context, String... actions) {
        List<Intent> received = new ArrayList<>();
        // The list keeps filling as broadcasts arrive, so it grows after this returns.
        listen(context, received::add, actions);
        return received;
    }

    /** The actions' last segments, in order: "...broadcast.DOWNLOADED" gives "DOWNLOADED". */
    static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
