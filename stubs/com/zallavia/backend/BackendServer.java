// Stands in for the app's own backend (the servers behind WebServiceHelper.getServerUrl): a small
// HTTP server on 127.0.0.1 that answers each WebRequestType path by real work on data it keeps in
// memory (BackendData). One handler class per service.
package com.zallavia.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Executors;

public class BackendServer {

    private final HttpServer server;
    private final BackendData data;

    public BackendServer(int port) throws Exception {
        this(port, new BackendData());
    }

    public BackendServer(int port, BackendData data) throws Exception {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/services/v2/NewUser", new UserService(data));
        server.createContext("/services/v2/login", new UserService(data));
        server.createContext("/services/v2/updateUser", new UserService(data));
        server.createContext("/services/v2/generateToken", new UserService(data));
        server.createContext("/services/v2/ResetPassword", new UserService(data));
        server.createContext("/services/v2/UserToken", new UserService(data));
        server.createContext("/services/v2/inviteUser", new MedFriendService(data));
        server.createContext("/services/v2/connectToUser", new MedFriendService(data));
        server.createContext("/services/v2/deleteUser", new MedFriendService(data));
        server.createContext("/services/v2/deleteMedFriend", new MedFriendService(data));
        server.createContext("/services/v2/deletePendingMedFriend", new MedFriendService(data));
        server.createContext("/services/v2/SyncMultipleGroupsUser", new MedFriendService(data));
        server.createContext("/services/v2/UnsyncMultipleGroupsUser", new MedFriendService(data));
        server.createContext("/services/GroupSyncApproval", new MedFriendService(data));
        GroupService groups = new GroupService(data);
        for (String path : GroupService.PATHS) {
            server.createContext(path, groups);
        }
        server.createContext("/services/v2/protocol", new ProtocolService(data));
        server.createContext("/services/v2/weldenor", new WeldeNorService(data));
        server.createContext("/api/get/feed", new FeedService(data));
        server.createContext("/feed/v2/api/enter", new FeedService(data));
        server.createContext("/services/v2/feed/request", new FeedService(data));
        server.createContext("/services/v2/addVital", new VitalsService(data));
        server.createContext("/services/v2/deleteVital", new VitalsService(data));
        server.createContext("/services/v2/doctor", new DoctorService(data));
        server.createContext("/services/v2/appointment", new DoctorService(data));
        server.createContext("/services/medicine/autocomplete", new MedicineService(data));
        server.createContext("/services/v2/MedicineByBarcode", new MedicineService(data));
        server.createContext("/get/report", new ReportService(data));
        server.createContext("/services/v2/userDevLog", new LogService(data));
        server.createContext("/services/v2/sendSurvey", new LogService(data));
        server.createContext("/services/v2/GetUserDB", new LogService(data));
        server.createContext("/services/joinViralSharePromo", new LogService(data));
        // outside services the app names by full URL (hosts mapped here by HostMap)
        server.createContext("/low-price", new GoodRxService(data));
        server.createContext("/api/", new FaqService(data));
        server.createContext("/services/ContactServiceQS.aspx", new HelpRxService(data));
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public BackendData getData() {
        return data;
    }

    /**
     * The port of the app's SYNC server setting (system property server.sync, else the line in
     * server.properties on the class path).
     */
    public static int configuredPort() throws Exception {
        String url = System.getProperty("server.sync");
        if (url == null) {
            Properties p = new Properties();
            InputStream is = BackendServer.class.getResourceAsStream("/server.properties");
            p.load(is);
            is.close();
            url = p.getProperty("server.sync");
        }
        return new URL(url).getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
        BackendServer backend = new BackendServer(port).start();
        System.out.println("backend listening on 127.0.0.1:" + backend.getPort());
    }
}
