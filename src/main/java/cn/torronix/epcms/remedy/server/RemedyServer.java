/*
 * Runs TCP services on ports. Each added service gets a Listener thread that accepts sockets and
 * hands every accepted socket to a pooled Connection. That Connection runs its own thread and
 * calls the Service's service method in a loop until its stop flag is set. Connections move
 * between a free stack and a busy vector under the server's lock, and getConnection and
 * freeConnection are the only moves between them. maxConnection caps the busy count and starts at
 * zero, so setMaxConnection or setMaxConnections must be called before any client is accepted.
 */
package cn.torronix.epcms.remedy.server;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.service.DotCardManager;
import cn.torronix.epcms.remedy.service.DotTapService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RemedyServer {
    private static Logger log = Logger.getLogger(RemedyServer.class.getName());
    /**
     * Listeners keyed by port; addService refuses a second service on a port already in the map.
     */
    private Map<Integer, Listener> services;
    /**
     * Idle Connections, popped LIFO, so the most recently freed one is reused first.
     */
    private Stack<Connection> freeConnectionPool;
    /**
     * Cap on busy connections; at the default of zero, getConnection rejects every socket.
     */
    private int maxConnection;
    private Vector<Connection> busyConnections;
    /**
     * Every Listener thread is created in this group and named after its port.
     */
    private ThreadGroup threadGroup = new ThreadGroup(RemedyServer.class.getName());

    private int interval;

    public RemedyServer() {
        busyConnections = new Vector<Connection>();
        services = new HashMap<Integer, Listener>();
        freeConnectionPool = new Stack<Connection>();
    }

    /**
     * Creating the Listener opens the ServerSocket at once, so a bind failure throws from here
     * before anything is put in the map or started.
     */
    public  synchronized  void addService(Service servicer, int port)
            throws Exception {
        Integer key = port;
        if (services.get(key) != null) {
            log.error("Port "+port+" already in use.");
            return;
        }
        Listener listener = new Listener(port, servicer);
        services.put(key, listener);
        listener.start();
    }

    public  synchronized  void removeService(int port)
            throws Exception {
        Integer key = port;
        Listener listener = services.get(key);
        if (listener == null) {
            return;
        }
        // Only the listener is stopped; Connections already handed out keep serving their clients.
        listener.pleaseStop();
        services.remove(key);
        log.info("在端口"+port+"上启动:" + listener.service.getName());
    }

    public class Listener extends Thread {
        private ServerSocket listenSocket;
        private  Service service;
        /**
         * Written by the caller of pleaseStop and read by the listener thread, hence volatile.
         */
        private volatile  boolean stop;

        public Listener(int port, Service service) throws IOException {
            super(RemedyServer.this.threadGroup, "Listener:"+ port);
            listenSocket = new ServerSocket(port);
            this.service = service;
        }

        public void pleaseStop() {
            stop = true;
            interrupt();
            try {
                // Closing the socket makes a blocked accept throw; run catches that, rechecks stop
                // and exits.
                listenSocket.close();
            } catch (IOException ex) {
            }
            log.warn("Listener on port:" + listenSocket.getLocalPort() + " stop.");
        }

        public void run() {
            log.info("端口"+listenSocket.getLocalPort()+"上的" + service.getName() + "开始运行");

            while (!stop) {
                try {
                    Socket client = listenSocket.accept();

                    // A null result means the busy count has reached maxConnection, and the socket
                    // is then closed straight away.
                    Connection c = getConnection(client);
                    if (c != null) {
                        c.handle(client, service);
                    } else {
                        log.warn(listenSocket.getLocalPort() + "服务超载，当前连接数:" + RemedyServer.this.busyConnections.size());
                        close(client);
                    }
                } catch (Exception e) {
                    // Any failure, including the one caused by a closed socket, is printed and the
                    // loop goes on to the next accept.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes a pooled Connection, or makes a new one when the stack is empty, and counts it as
     * busy. Example with maxConnection 2: two busy means the next caller gets null, while one busy
     * and an empty stack yields a fresh Connection, making two busy.
     */
    protected  synchronized  Connection getConnection(Socket s) {
        if (busyConnections.size() >= maxConnection) {
            return null;
        }
        Connection c = null;
        try {
            c = freeConnectionPool.pop();
            busyConnections.add(c);
            if (log.isDebugEnabled())
                log.debug("pop a Server Connection successfully! free : " + freeConnectionPool.size() + "; busy : " + busyConnections.size());
        } catch (EmptyStackException emp) {
            c = new Connection();
            busyConnections.add(c);
            if (log.isDebugEnabled())
                log.debug("created a new Server Connection,busy : " + busyConnections.size() + "; free : " + freeConnectionPool.size());
        }

        return c;
    }

    /**
     * Connection.run calls this itself when its loop ends, so the listener never frees
     * connections.
     */
    protected  synchronized  void freeConnection(Connection c) {
        freeConnectionPool.push(c);
        busyConnections.remove(c);

        if (log.isDebugEnabled())
            log.debug("freed a Server Connection" + " to pool,free : " + freeConnectionPool.size() + "; busy : " + busyConnections.size());
    }

    public void setMaxConnections(int max) {
        this.maxConnection = max;
    }


    public void profile(PrintStream out) throws Exception {
        out.println("当前客户数" + busyConnections.size() + ",最大允许连接数:" + maxConnection);
        // toArray takes a snapshot, so connections freed or added meanwhile do not disturb the
        // loop.
        for (Object o :busyConnections.toArray()) {
            Connection conn = (Connection) o;
            out.println("    " + conn.profile());
        }

    }

    /* Connection */
    public class Connection implements Runnable {
        private Socket client;
        private InputStream in;
        private OutputStream out;
        private Service service;
        /**
         * Set through setStop; when true, the service loop ends and run frees the Connection and
         * lets its thread finish rather than parking it.
         */
        private boolean stop;
        private boolean servicing;
        private boolean busying;
        /**
         * Time of the last setServicing call, shown by profile.
         */
        private Date servicingChanged;
        private Thread thread;


        public Connection() {

        }

        /**
         * Binds a socket and service, then starts a new thread if none is alive or wakes the
         * parked one. The call holds this Connection's lock, which the parked thread gives up only
         * inside wait, so the wake-up cannot come before the wait begins.
         */
        public synchronized void handle(Socket client, Service servicer) {
            this.client = client;
            this.service = servicer;
            if (service instanceof DotTapService) {
                // Paired with the removal in run's finally block once serving ends.
                DotCardManager.getInstance().addBpConn(this);
            }
            stop = false;
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(this);
                thread.start();
            } else
                synchronized (this) {
                    notifyAll();

                }

        }

        public void run() {

            while (!stop) {

                if (client != null && service != null) {
                    try {
                        in = new BufferedInputStream(client.getInputStream());
                        out = new BufferedOutputStream(client.getOutputStream());
                        setServicing(true);

                        do {// 保持长连接,可自动断开
                            // The return value does not matter: the loop repeats until stop is set
                            // or service throws.
                            if (service.service(this))
                                continue;
                        } while (!stop);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        log.error(service.getName() + "发生错误," + ex.getMessage());
                    } finally {
                        // Runs on both normal and failed endings; clearing client and service lets
                        // the next pass skip straight to freeing and parking.
                        setServicing(false);
                        if (service instanceof DotTapService) {
                            DotCardManager.getInstance().removeBpConn(this);
                        }
                        close(client);
                        close(in);
                        close(out);
                        log.info(service.getName() + "结束运行");
                        client = null;
                        service = null;
                    }
                }

                // A stopped Connection goes back to the pool but its thread ends; handle then
                // finds no live thread and starts a new one.
                if (stop) {
                    freeConnection(this);
                    break;
                }
                synchronized (this) {
                    freeConnection(this);
                    try {
                        // Integer.MAX_VALUE milliseconds is about 24.8 days; handle's notifyAll
                        // ends the wait earlier, and the loop rechecks client and service.
                        wait(Integer.MAX_VALUE);
                    } catch (InterruptedException ex) {

                    }
                    log.debug("a waiting Connection reuse");
                }
            }
            thread = null;
        }

        public Socket getClient() {
            return client;
        }

        public InputStream getIn() {
            return in;
        }

        public OutputStream getOut() {
            return out;
        }

        public Service getService() {
            return service;
        }

        public boolean isServicing() {
            return servicing;
        }

        /**
         * Stamps the change time before setting the flag, so profile reports when serving began or
         * ended.
         */
        public void setServicing(boolean servicing) {
            setServicingChanged(new Date());
            this.servicing = servicing;
        }

        public String profile() {
            // Fields are copied to locals because run may null them while profile runs, so the
            // check and the use see the same values.
            Socket client = this.client;
            Service service = this.service;
            StringBuffer sb = new StringBuffer();
            if (client != null && service != null) {
                InetAddress clientAddress = client.getInetAddress();
                sb.append(clientAddress.getHostAddress() + ":" + client.getPort() + "@" + client.getLocalPort() + ",服务名:" + service.getName());
                sb.append(",上次连接时间:" + Utils.format(servicingChanged, Utils.Sdf_D19));
            } else {
                sb.append("服务中止时间:" + Utils.format(servicingChanged, Utils.Sdf_D19));
            }
            return sb.toString();
        }

        public Date getServicingChanged() {
            return servicingChanged;
        }

        public void setServicingChanged(Date servicingChanged) {
            this.servicingChanged = servicingChanged;
        }

        public boolean isStop() {
            return stop;
        }

        public void setStop(boolean stop) {
            this.stop = stop;
        }

        public boolean isBusying() {
            return busying;
        }

        public void setBusying(boolean busying) {
            this.busying = busying;
        }
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Close errors are swallowed so that cleanup in run goes on to close the streams.
     */
    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }

        }
        in = null;
    }

    private static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }

        }
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }
}
