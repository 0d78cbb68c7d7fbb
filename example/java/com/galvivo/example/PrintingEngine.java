package com.galvivo.example;

import com.galvivo.plugin.ICallEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game engine's side: it prints each reply the SDK sends as one line, and keeps it. */
public class PrintingEngine implements ICallEngine {

    /**
     * Host loops over this list while replies are added; copy-on-write iteration works on a
     * snapshot and never throws ConcurrentModificationException.
     */
    public final List<String> replies = new CopyOnWriteArrayList<>();

    @Override
    public void callEngine(String targetObject, String json) {
        replies.add(json);
        System.out.println("reply " + targetObject + " " + json);
    }
}
