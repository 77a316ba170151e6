/*
 * Payload of a sticker/detail reply: the stickers matching a key.
 */
package com.bralerix.plugin.kika.model.app;

import java.util.List;

public class StickerList {
    public List<Sticker> stickerList;
}
