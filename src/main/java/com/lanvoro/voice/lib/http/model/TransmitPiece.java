package com.lanvoro.voice.lib.http.model;

/**
 * One piece of audio to stream: total is the byte count sent before it (0 for the first piece),
 * isEnd is 1 for the last piece.
 */
public class TransmitPiece {

    private byte[] piece;

    private int total;

    private int isEnd;

    public TransmitPiece(byte[] piece, int total, int isEnd) {
        this.piece = piece;
        this.total = total;
        this.isEnd = isEnd;
    }

    public byte[] getPiece() {
        return piece;
    }

    public int getTotal() {
        return total;
    }

    public int getIsEnd() {
        return isEnd;
    }
}
