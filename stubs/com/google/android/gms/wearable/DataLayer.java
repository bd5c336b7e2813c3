/*
 * Stand-in for the Wearable data layer that Play services runs on each device (part of
 * com.google.android.gms.wearable, behind Wearable.DataApi and Wearable.NodeApi). Each app process
 * (application context) is one phone node with a made-up node id. A data item put with a URI
 * without a host belongs to this node; one put with wear://<other node>/... comes from that node
 * (the watch side of a run), which then counts as a connected peer. Every change goes to the
 * DataListeners of connected clients (on the main thread); changes and new peers from other nodes
 * also go to each created WearableListenerService (on the caller's thread).
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

final class DataLayer implements DataApi, NodeApi {

    static final DataLayer INSTANCE = new DataLayer();

    private final Map<Context, Device> devices = new WeakHashMap<Context, Device>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final class Device {
        /**
         * The node id is the first eight characters of a random UUID, made anew for each app
         * process, unlike the id Play services assigns to the device.
         */
        final NodeImpl local = new NodeImpl(UUID.randomUUID().toString().substring(0, 8), Build.MODEL);
        final Map<String, StoredItem> items = new LinkedHashMap<String, StoredItem>();
        final Map<String, Node> peers = new LinkedHashMap<String, Node>();
        final List<Registration<DataListener>> dataListeners = new ArrayList<Registration<DataListener>>();
        final List<Registration<NodeListener>> nodeListeners = new ArrayList<Registration<NodeListener>>();
        final List<WearableListenerService> services = new ArrayList<WearableListenerService>();
    }

    private static final class Registration<L> {
        final GoogleApiClient client;
        final L listener;

        Registration(GoogleApiClient client, L listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    static final class NodeImpl implements Node {
        private final String id;
        private final String displayName;

        NodeImpl(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    static final class StoredItem implements DataItem {
        private final Uri uri;
        final DataMap dataMap;

        StoredItem(Uri uri, DataMap dataMap) {
            this.uri = uri;
            this.dataMap = new DataMap(dataMap);
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        /**
         * Returns the same object rather than a frozen copy as Play services does.
         */
        @Override
        public DataItem freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static final class Event implements DataEvent {
        private final int type;
        private final DataItem item;

        Event(int type, DataItem item) {
            this.type = type;
            this.item = item;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }

        /**
         * Always true, even after the DataEventBuffer holding the event is released, whereas Play
         * services makes released event data invalid.
         */
        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static final class ItemResult implements DataItemResult {
        private final Status status;
        private final DataItem item;

        ItemResult(Status status, DataItem item) {
            this.status = status;
            this.item = item;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }
    }

    private Device device(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Device device = devices.get(app);
        if (device == null) {
            device = new Device();
            devices.put(app, device);
        }
        return device;
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!client.isConnected()) {
            return new PendingResult<DataItemResult>(new ItemResult(new Status(Status.API_NOT_CONNECTED), null));
        }
        final StoredItem item;
        Node newPeer = null;
        boolean fromPeer;
        List<Registration<DataListener>> dataListeners;
        List<Registration<NodeListener>> nodeListeners;
        List<WearableListenerService> services;
        synchronized (this) {
            Device device = device(client.getContext());
            Uri uri = request.getUri();
            if (TextUtils.isEmpty(uri.getHost())) {
                uri = uri.buildUpon().authority(device.local.getId()).build();
            }
            item = new StoredItem(uri, request.getDataMap());
            device.items.put(uri.toString(), item);
            fromPeer = !uri.getHost().equals(device.local.getId());
            // A peer exists here only because an item arrived under its node id, and peers are
            // never dropped, so onPeerDisconnected is never called.
            if (fromPeer && !device.peers.containsKey(uri.getHost())) {
                newPeer = new NodeImpl(uri.getHost(), uri.getHost());
                device.peers.put(uri.getHost(), newPeer);
            }
            dataListeners = new ArrayList<Registration<DataListener>>(device.dataListeners);
            nodeListeners = new ArrayList<Registration<NodeListener>>(device.nodeListeners);
            services = new ArrayList<WearableListenerService>(device.services);
        }
        if (newPeer != null) {
            final Node peer = newPeer;
            for (final Registration<NodeListener> reg : nodeListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reg.client.isConnected()) {
                            reg.listener.onPeerConnected(peer);
                        }
                    }
                });
            }
            for (WearableListenerService service : services) {
                service.onPeerConnected(peer);
            }
        }
        // Every put raises TYPE_CHANGED, even when the new data map equals the stored one; Play
        // services raises no event for an unchanged item.
        final DataEvent event = new Event(DataEvent.TYPE_CHANGED, item);
        for (final Registration<DataListener> reg : dataListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (reg.client.isConnected()) {
                        reg.listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                    }
                }
            });
        }
        if (fromPeer) {
            // Services are called at once on the putting thread, not on a background thread as
            // WearableListenerService callbacks are in Play services.
            for (WearableListenerService service : services) {
                service.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
            }
        }
        return new PendingResult<DataItemResult>(new ItemResult(new Status(Status.SUCCESS), item));
    }

    /** A URI without a host matches the item of that path on any node. */
    @Override
    public synchronized PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        if (!client.isConnected()) {
            return new PendingResult<DataItemResult>(new ItemResult(new Status(Status.API_NOT_CONNECTED), null));
        }
        for (StoredItem item : device(client.getContext()).items.values()) {
            boolean match = TextUtils.isEmpty(uri.getHost())
                    ? TextUtils.equals(item.getUri().getPath(), uri.getPath())
                    : item.getUri().equals(uri);
            if (match) {
                return new PendingResult<DataItemResult>(new ItemResult(new Status(Status.SUCCESS), item));
            }
        }
        return new PendingResult<DataItemResult>(new ItemResult(new Status(Status.ERROR), null));
    }

    @Override
    public synchronized PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        device(client.getContext()).dataListeners.add(new Registration<DataListener>(client, listener));
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    @Override
    public synchronized PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        List<Registration<DataListener>> list = device(client.getContext()).dataListeners;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).listener == listener) {
                list.remove(i);
            }
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    @Override
    public synchronized PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
        device(client.getContext()).nodeListeners.add(new Registration<NodeListener>(client, listener));
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    @Override
    public synchronized PendingResult<Status> removeListener(GoogleApiClient client, NodeListener listener) {
        List<Registration<NodeListener>> list = device(client.getContext()).nodeListeners;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).listener == listener) {
                list.remove(i);
            }
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    synchronized void addService(WearableListenerService service) {
        device(service).services.add(service);
    }

    synchronized void removeService(WearableListenerService service) {
        device(service).services.remove(service);
    }
}
