package com.elvalio.itelmobiledialer.signalling;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The contacts' presence as the switch last notified it, by number.
 */
public class PresenceList extends ConcurrentHashMap<String, String> {
}
