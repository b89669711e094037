/*
 * Defines a factory that builds a StreamerProxy from a player object and its metadata.
 */
package com.npaw.plugin;

import com.npaw.plugin.streamer.StreamerProxy;

public interface IYouboraProxyGenerator {

    StreamerProxy getStreamer(Object player, YouboraMetadata metadata) ;
}
