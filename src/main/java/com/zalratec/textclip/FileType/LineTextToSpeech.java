/*
 * Extends the platform TextToSpeech to read text one sentence or line at a time. setText cuts the
 * text into chunks that remember their start offset. speakFrom then queues chunks on a background
 * thread, each with an utterance id "index_start_end" that the engine reports back. The stopped
 * flag, set by stop(), ends that queuing loop between chunks. currentIndex is a cursor that
 * callers move with advance, rewind or setCurrentIndex, and speakCurrent and notifyCurrent act on
 * it.
 */
package com.zalratec.textclip.FileType;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import app.database.TextHelper;

import java.util.HashMap;
import java.util.LinkedList;

public class LineTextToSpeech extends TextToSpeech {
    private LinkedList<SpeechChunk> chunks = new LinkedList<SpeechChunk>();
    private UtteranceListener listener;
    private boolean cleanText;
    /**
     * -1 means no chunk is selected; speakCurrent and notifyCurrent then return without doing
     * anything.
     */
    private int currentIndex = -1;
    /**
     * Volatile because stop() writes it on the caller's thread while the speaking thread reads it
     * in its loop condition.
     */
    private volatile boolean stopped = true;

    public LineTextToSpeech(Context context, OnInitListener listener) {
        super(context, listener);
    }

    private void speakChunks(int start) {
        // Queues every chunk from start to the end with QUEUE_ADD, so earlier queued speech is not
        // interrupted. A stop() call ends the loop before the next chunk.
        for (int i = start; i < chunks.size()
                && !stopped; i++) {
            SpeechChunk chunk = chunks.get(i);
            String toSpeech = chunk.getText();

            //replace normal text to speech
            if (!cleanText) {
                toSpeech = TextHelper.replacePunctuationWithSpace(toSpeech);
            }

            // Example: chunk 2 at offset 10 with 5 characters to speak gets id "2_10_15". The end
            // uses the length after punctuation replacement.
            String key = i
                    + "_" + chunk.getOffset()
                    + "_" + (chunk.getOffset() + toSpeech.length());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.speak(toSpeech, QUEUE_ADD, null, key);
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(Engine.KEY_PARAM_UTTERANCE_ID, key);
                this.speak(toSpeech, QUEUE_ADD, params);
            }
        }
    }

    public void copyStateFrom(LineTextToSpeech lineTextToSpeech) {
        currentIndex = lineTextToSpeech.getCurrentIndex();
        // Shares the other instance's chunk list rather than copying it, so a later setText on
        // either instance clears both.
        chunks = lineTextToSpeech.chunks;
    }

    public int findChunkIndex(int targetPos) {
        // Returns the first chunk starting at or after targetPos. With offsets 0, 3, 6, a
        // targetPos of 4 gives 2, and a targetPos of 7 gives -1.
        for (int i = 0; i < chunks.size(); i++) {
            if (targetPos <= chunks.get(i).getOffset()) return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isAtEnd() {
        // With no chunks and the cursor at -1 this is true.
        return currentIndex == chunks.size() - 1;
    }

    public void advance() {
        if (currentIndex < chunks.size() - 1) {
            currentIndex++;
        }
    }

    public void speakFrom(final int start) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                speakChunks(start);
            }
        }).start();
    }

    public void rewind() {
        if (currentIndex > 0) {
            currentIndex--;
        }
    }

    public void speakCurrent() {
        if (currentIndex < 0)
            return;
        speakFrom(currentIndex);
    }

    // 모든 speaking 멈춤
    @Override
    public int stop() {
        stopped = true;
        return super.stop();
    }

    public void setListener(UtteranceListener listener) {
        this.listener = listener;
    }

    public void setCleanText(boolean cleanText) {
        this.cleanText = cleanText;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public void notifyCurrent() {
        if (currentIndex < 0)
            return;
        SpeechChunk chunk = chunks.get(currentIndex);
        String toSpeech = chunk.getText();
        // Builds the same id format as speakChunks, but from the chunk's own text length, and
        // hands it straight to the listener. setListener must have been called first.
        String key = currentIndex
                + "_" + chunk.getOffset()
                + "_" + (chunk.getOffset() + toSpeech.length());
        listener.onUtterance(key);

    }

    public void setText(String text) {
        chunks.clear();
        // Each separator is one character, so adding 1 keeps offsets pointing into the original
        // text. Example: "Hi.Yo\nZ" gives "Hi"@0, "Yo"@3 and "Z"@6; String.split drops trailing
        // empty pieces.
        String[] ary = text.split("\n|\\.|\\。");
        int offset = 0;
        for (int i = 0; i < ary.length; i++) {
            String chunkStr = ary[i];
            SpeechChunk chunk = new SpeechChunk(chunkStr, offset);
            chunks.add(chunk);
            offset += (chunkStr.length() + 1);
        }
        Log.d("debug LineTTS", "listTTS size:" + chunks.size());

    }

    public interface UtteranceListener {
        void onUtterance(String utteranceId);
    }

    /**
     * Inner class, so the outer class can call its private getters.
     */
    public class SpeechChunk {
        private String text;
        private int offset;

        public SpeechChunk(String text, int offset) {
            this.text = text;
            this.offset = offset;
        }

        private int getOffset() {
            return offset;
        }

        private String getText() {
            return text;
        }
    }
}
