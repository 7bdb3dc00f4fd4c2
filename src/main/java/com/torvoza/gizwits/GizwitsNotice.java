/*
 * Keeps a TLS connection open to the Gizwits enterprise notification socket and passes each line
 * received to the callback. The send thread logs in once, then sends a ping every 60 seconds and
 * records when it sent it in ping. The receive thread acks events, records enterprise_pong replies
 * in pong, and calls the callback. The check thread compares the two times and, when a pong is
 * late, reconnects by stopping both threads and calling start() again. The static reconnect()
 * forces a reconnect only for instances registered through addGizwitsNotice.
 */
package com.torvoza.gizwits;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kit.StrKit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 机智云通知接口
 */
public class GizwitsNotice {

    public interface CallBack {

        void call(String str);

    }

    /**
     * Takes its settings from Gizwits.getCfg(). Nothing connects until start() is called.
     */
    public GizwitsNotice(CallBack callBack) {
        cfg = Gizwits.getCfg();
        this.callBack = callBack;
    }

    public GizwitsNotice(CallBack callBack, Gizwits.Cfg cfg) {
        this.cfg = cfg;
        this.callBack = callBack;
    }

    private static final Logger log = LoggerFactory.getLogger(GizwitsNotice.class);

    /**
     * Millisecond times of the last ping sent and the last pong received. start() sets both to 0,
     * so a new connection begins with no gap. The fields are volatile because the send, receive
     * and check threads read and write them.
     */
    private volatile long ping;
    private volatile long pong;

    private ReceiveThread receiveThread;
    private SendThread sendThread;
    private CheckThread checkThread;

    private Socket socket;
    /**
     * While true, the send and receive loops exit. reconnectNoti sets it and start() clears it.
     */
    private volatile boolean reset;
    private CallBack callBack;
    private Gizwits.Cfg cfg;

    /**
     * Runs only until reset is set. A later start() creates a new instance, so isLogin begins
     * false again and every new connection sends its own login first.
     */
    private class SendThread extends Thread {

        private boolean isLogin = false;

        @Override
        public void run() {
            String send;
            while (!reset) {
                try {
                    if (isLogin) {
                        // Sleeps in one-second steps so that a reset ends the thread within about
                        // a second, which keeps the join in reconnectNoti short.
                        for (int i = 0; i < 60; i++) {
                            Thread.sleep(1000);
                            if (reset) {
                                log.debug("noti接口SendThread退出...." + Thread.currentThread().getName());
                                return;
                            }
                        }
                        send = getSend();
                        log.debug("心跳:" + send);
                        // ping is set before the write, so a write that fails still leaves pong
                        // behind ping, and the check thread then reconnects.
                        ping = System.currentTimeMillis();
                    } else {
                        Thread.sleep(1000);
                        send = getLogin();
                        log.debug("登录发送:" + send);
                        isLogin = true;
                    }
                    // The PrintWriter is not closed, since closing it would close the socket's
                    // output stream.
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
                    pw.write(send);
                    pw.flush();
                } catch (Exception e) {
                    // Errors are printed and the loop goes on until reset.
                    e.printStackTrace();
                }
            }
            log.debug("noti接口SendThread退出...." + Thread.currentThread().getName());
        }

        public String getSend() throws InterruptedException {
            return "{\"cmd\": \"enterprise_ping\"}\n";
        }

        public String getLogin() throws InterruptedException {
            String data = "{\"cmd\": \"enterprise_login_req\",\"data\": {\"enterprise_id\": \"#enterprise_id\",\"enterprise_secret\": \"#enterprise_secret\",\"prefetch_count\": 50}}\n";
            // Puts the configured enterprise id and secret in place of the two placeholders.
            data = data.replace("#enterprise_id", cfg.getEnterpriseId()).replace("#enterprise_secret", cfg.getEnterpriseSecret());
            return data;
        }

    }

    /**
     * Reads one line per pass, through one reader per thread, so lines that arrive together are
     * all read. The ack is sent first, then the pong time is updated, then the callback runs. A
     * line that is not JSON stops at setPongTime, so the callback never sees it.
     */
    private class ReceiveThread extends Thread {

        @Override
        public void run() {
            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            while (!reset) {
                try {
                    String line;
                    // readLine blocks until a newline arrives. Closing the socket in reconnectNoti
                    // is what ends a blocked read.
                    if (!StrKit.isBlank(line = reader.readLine())) {
                        log.debug("收到机智云通知: " + line);
                        reply(socket, line);
                        setPongTime(line);
                        callBack.call(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            log.debug("noti接口ReceiveThread退出...." + Thread.currentThread().getName());
        }

        private void setPongTime(String line) {
            JSONObject json = JSON.parseObject(line);
            // Only a line whose cmd is enterprise_pong moves pong forward. Other notices are
            // passed on but leave the time alone.
            if ("enterprise_pong".equals(json.getString("cmd"))) {
                pong = System.currentTimeMillis();
            }
        }

        /**
         * Acks only lines that carry a non-blank delivery_id. Parse or write errors are printed
         * here, so setPongTime and the callback still run.
         */
        private void reply(Socket socket, String line) {
            try {
                JSONObject json = JSONObject.parseObject(line);
                if (json != null && !StrKit.isBlank(json.getString("delivery_id"))) {
                    // The id is inserted without quotes, so its text goes out as is: a delivery_id
                    // of 42 becomes "delivery_id": 42.
                    String send = "{\"cmd\": \"enterprise_event_ack\",\"delivery_id\": " + json.getString("delivery_id") + "}\n";
                    log.debug("发送：" + send);
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
                    pw.write(send);
                    pw.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loops for the life of the process. An interrupt is only printed.
     */
    private class CheckThread extends Thread {

        @Override
        public void run() {
            log.debug("启动noti断线监听线程...");
            while (true) {
                try {
                    // If a ping was sent after the last pong, the thread waits one more second
                    // before deciding. For example, with ping=5000 and pong=0, the server has
                    // about a second to answer before a reconnect starts.
                    if (pong < ping) {
                        Thread.sleep(1000);
                        if (pong < ping) {
                            log.debug("识别到noti接口异常断开,正在进行重连...");
                            reconnectNoti();
                        }
                    } else {
                        // When no ping is outstanding, the connection is checked again after one
                        // minute.
                        Thread.sleep(1000 * 60);
                        if (ping < pong) {
                            log.debug("noti处于正常状态...");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Connects and starts the threads. Throws when the connection cannot be made.
     */
    public synchronized void start() {
        try {
            log.debug("启动noti连接...");
            ping = 0;
            pong = 0;
            reset = false;
            socket = createSocket();
            sendThread = new SendThread();
            sendThread.start();
            receiveThread = new ReceiveThread();
            receiveThread.start();
            // One check thread per instance: the reconnects it starts come back through start().
            if (checkThread == null) {
                checkThread = new CheckThread();
                checkThread.start();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both threads must leave their loops before the socket is replaced. The socket is closed
     * first, so that a read blocked on a silent connection returns and the join on the receive
     * thread ends. start() re-enters this lock. When the new connection fails, ping is set, so
     * the check thread sees a gap and tries again.
     */
    private synchronized void reconnectNoti() {
        try {
            log.debug("正在执行重连...");
            reset = true;
            socket.close();
            sendThread.join();
            receiveThread.join();
            start();
        } catch (Throwable t) {
            t.printStackTrace();
            ping = System.currentTimeMillis();
        }
    }

    /**
     * Opens the connection to the host and port held in Gizwits, with TCP keep-alive on. Any
     * failure here reaches start() and comes out of it as a RuntimeException.
     */
    private Socket createSocket() throws IOException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("SSL");
        // default trust managers: the server certificate is verified
        context.init(null, null, new SecureRandom());
        SSLSocketFactory factory = context.getSocketFactory();
        SSLSocket socket = (SSLSocket) factory.createSocket(Gizwits.enterprise_socket_ip, Gizwits.enterprise_socket_port);
        socket.setKeepAlive(true);
        return socket;
    }

    /**
     * Holds only instances passed to addGizwitsNotice. start() does not add to it.
     */
    private static List<GizwitsNotice> gizwitsNotices = new ArrayList<GizwitsNotice>();

    public static void addGizwitsNotice(GizwitsNotice gizwitsNotice) {
        gizwitsNotices.add(gizwitsNotice);
    }

    /**
     * Reconnects each registered instance in turn, on the calling thread. Each call waits for that
     * instance's threads to end.
     */
    public static void reconnect() {
        log.debug("正在强制重连noti接口...");
        for (GizwitsNotice gizwitsNotice : gizwitsNotices) {
            gizwitsNotice.reconnectNoti();
        }
    }

}
