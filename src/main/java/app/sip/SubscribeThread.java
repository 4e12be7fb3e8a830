/*
 * Turns the dialer's contact numbers into queued SIP SUBSCRIBE bodies and resends them every three
 * seconds while IM registration holds. run first waits for DialerService.contactSubscriptions. On
 * a first run it batches all numbers. When DialerService.lastContactList is already set, it queues
 * a "*" entry, batches for added numbers and single unsubscribe entries for removed ones. Entries
 * stay in the sorted map until removeSubscription drops them; when the map is empty, the current
 * numbers become the new lastContactList and the provider's onAllSubscribed is called.
 */
package app.sip;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import messaging.MessageDatabase;

import timber.log.Timber;

/**
 * @description This is being used to subscribe to the contacts
 */

public final class SubscribeThread extends Thread {
    public static int threadCount = 0;
    /**
     * Keyed by subscriptionCounter, which only increases, so iteration follows queueing order; the
     * synchronized wrapper guards single calls such as put and remove.
     */
    public SortedMap<Integer, SubscriptionEntry> subscriptions;
    public int subscriptionCounter;
    public volatile boolean running;
    public volatile boolean waiting;
    public SIPProvider provider;

    public SubscribeThread(SIPProvider sipprovider) {
        super("SubscribeThread_" + ++threadCount);

        subscriptions = Collections.synchronizedSortedMap(new TreeMap<>());
        provider = sipprovider;
        running = false;
        waiting = true;
        Timber.i("new SubscibeThread created with id" + threadCount);
    }

    /**
     * Builds one item, "\"name\"<formatted number>", or just "<formatted number>" when nameList is
     * empty; a 40-character name becomes its first 31 characters. On an exception the stack trace
     * is printed and whatever was built so far is returned.
     */
    public static StringBuilder buildContactList(String number, List<String> nameList) {
        StringBuilder listBuilder = new StringBuilder();
        try {
            // Only the first name is used
            for (String s : nameList) {
                if (listBuilder.length() != 0) {
                    listBuilder.append(",");
                }

                if (s.length() > 32) {
                    s = s.substring(0, 31);
                }

                listBuilder.append("\"");
                listBuilder.append(s);
                listBuilder.append("\"");

                break;
            }

            listBuilder.append("<");
            listBuilder.append(NetworkUtil.formatNumber(number));
            listBuilder.append(">");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listBuilder;
    }

    /**
     * Packs valid numbers into type 0 entries made of semicolon-terminated items. The size check
     * runs before adding, so the item that crosses 375 still goes in: with 350 characters queued
     * and a 40-character item, the batch is flushed at 391.
     */
    public final void prepareSubscriptions(Set<String> contactList) {
        try {
            StringBuilder sb = new StringBuilder();

            for (String temp : contactList) {
                if (!NetworkUtil.isValidNumber(temp)) {
                    continue;
                }

                StringBuilder eventHeaderLine = buildContactList(temp, DialerService.contactSubscriptions.getNames(temp));

                if (sb.length() + eventHeaderLine.length() < 375) {
                    sb.append(eventHeaderLine);
                    sb.append(";");
                } else {
                    sb.append(eventHeaderLine);
                    sb.append(";");

                    subscriptions.put(++subscriptionCounter, new SubscriptionEntry(0, sb.toString()));

                    sb.setLength(0);
                }
            }

            // Queues the last partial batch; nothing is queued when contactList has no valid
            // numbers.
            if (sb.length() != 0) {
                subscriptions.put(++subscriptionCounter, new SubscriptionEntry(0, sb.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A removed entry is no longer resent by the loop in run, and an empty map triggers
     * onAllSubscribed.
     */
    public final void removeSubscription(int id) {
        subscriptions.remove(id);
        Timber.i(" removing sub " + id);
    }

    public final void run() {
        Timber.i("in run()");

        waiting = false;
        running = true;

        Timber.i("(DialerService.contactMultiMap == null): " + (DialerService.contactSubscriptions == null));

        // Polls every 100 ms; the timed wait returns even without a notify on contactLock.
        while (DialerService.contactSubscriptions == null) {
            try {
                Object obj = DialerService.contactLock;
                synchronized (obj) {
                    Timber.i("Going to wait");
                    obj.wait(100L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Timber.i("sendInitialSubcription()");
        Timber.i("prepareSubscriptionMap()");
        Timber.i("(DialerService.lastContact == null): " + (DialerService.lastContactList == null) + " DialerService.lastContact.size(): " + (DialerService.lastContactList == null ? 0 : DialerService.lastContactList.size()));

        // First run: remember every current number and subscribe to all of them, falling back to a
        // single "*" entry when no number is valid.
        if (DialerService.lastContactList == null || DialerService.lastContactList.size() == 0) {
            DialerService.lastContactList = new ArrayList<>(DialerService.contactSubscriptions.getNumbers());
            Timber.i("prepareSubscriptionMap()");
            Timber.i("DialerService.contactMultiMap.size(): " + ((Map) DialerService.contactSubscriptions.map).size());

            prepareSubscriptions(DialerService.contactSubscriptions.getNumbers());

            if (subscriptions.size() == 0) {
                subscriptions.put(++subscriptionCounter, new SubscriptionEntry(0, "*"));
            }
        } else {
            Timber.i("secondarySubscription()");
            // On later runs a "*" entry is queued first, ahead of the per-number changes.
            subscriptions.put(++subscriptionCounter, new SubscriptionEntry(0, "*"));

            ArrayList arrayList1 = new ArrayList(DialerService.contactSubscriptions.getNumbers());
            ArrayList arrayList = new ArrayList(DialerService.lastContactList);

            // Contacts added since the last subscription
            arrayList1.removeAll(DialerService.lastContactList);

            prepareSubscriptions(new HashSet(arrayList1));

            DialerService.lastContactList.addAll(arrayList1);

            // Contacts removed since the last subscription
            arrayList.removeAll(DialerService.contactSubscriptions.getNumbers());

            DialerService.lastContactList.removeAll(arrayList);

            for (int i = 0; i < arrayList.size(); i++) {
                if (!NetworkUtil.isValidNumber((String) arrayList.get(i))) continue;
                // Each removed number is queued on its own as type 1, with the formatted number as
                // its body, and its subscriber row is deleted from MessageDatabase.
                subscriptions.put(++subscriptionCounter, new SubscriptionEntry(1, NetworkUtil.formatNumber((String) arrayList.get(i))));

                DialerService dialerservice2 = provider.dialerService;
                String s1 = (String) arrayList.get(i);
                Objects.requireNonNull(dialerservice2);
                MessageDatabase dbhelper = MessageDatabase.getInstance(dialerservice2);
                dbhelper.deleteSubscriber(s1);
            }
        }

        // Without IM the thread queues entries but sends nothing and finishes at once.
        if (SIPProvider.getConfig().IM) {
            while (running) {
                try {

                    if (SIPProvider.imRegistered) {
                        SortedMap tempSubscriptions;
                        // Iterating a synchronized map needs its lock; copying under it and
                        // sending from the copy keeps the lock free during network calls and
                        // sleeps.
                        synchronized (subscriptions) {
                            tempSubscriptions = new TreeMap(subscriptions);
                        }

                        // An empty map means every entry has been removed; this block runs again
                        // each three-second round for as long as the map stays empty.
                        if (tempSubscriptions.size() == 0) {
                            if (DialerService.lastContactList == null) {
                                DialerService.lastContactList = new ArrayList();
                            } else {
                                DialerService.lastContactList.clear();
                            }

                            DialerService.lastContactList.addAll(DialerService.contactSubscriptions.getNumbers());
                            provider.onAllSubscribed();
                        }

                        Set<Map.Entry<Integer, SubscriptionEntry>> sett = tempSubscriptions.entrySet();
                        for (Map.Entry value : sett) {
                            if (!running) {
                                break;
                            }

                            Integer id = (Integer) value.getKey();
                            SubscriptionEntry subscription = (SubscriptionEntry) value.getValue();

                            if (subscription.body.length() == 0) {
                                continue;
                            }

                            // Passes the entry's body, type, map key and random subscriptionId;
                            // the entry stays queued, so it is sent again next round.
                            provider.sendSubscribe(subscription.body, subscription.type, id, subscription.subscriptionId);
                            Timber.i("testing sending subscription " + subscription.body + " and type " + subscription.type);

                            // 50 ms between sends within a round, 3 s between rounds, and 1 s
                            // polls while IM is not registered.
                            sleep(50L);
                            Timber.i(" sending sub " + id);
                        }

                        sleep(3000L);
                    } else {
                        sleep(1000L);
                    }
                } catch (Exception exception1) {
                    exception1.printStackTrace();
                }
            }
        }

        running = false;
    }

    /**
     * type is 0 for contact batches and "*", and 1 for a single removed number.
     */
    public final class SubscriptionEntry {
        public int type;
        public String body;
        public String subscriptionId;

        public SubscriptionEntry(int eventType, String eventBody) {
            type = eventType;
            body = eventBody;
            // A random integer followed by the millisecond time from its seventh digit on; for a
            // 13-digit time this keeps the last 7 digits.
            subscriptionId = com.elvalio.itelmobiledialer.util.DialerUtils.randomInt() + String.valueOf(System.currentTimeMillis()).substring(6);
        }
    }
}
