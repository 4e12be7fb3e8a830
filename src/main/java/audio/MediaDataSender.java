/*
 * Runs a dedicated audio thread that turns microphone PCM into outgoing call packets. It sends
 * them over plain UDP, one of two TCP transports, or a rotating set of UDP sockets and addresses.
 * The thread parks on waitLock until prepareSession() sets the header, frame count and recording
 * and wakes it; stopRecording() sets waiting so the loop parks again. Each pass either sends a
 * pending DTMF digit as a train of event packets built by prepareDtmf(), or reads one packet of
 * samples, swaps in tones or silence, records a mix with played audio, encodes, stamps and
 * transforms the packet and hands it to sendPacket(). State is shared through volatile fields and
 * static SIPProvider fields read on every pass.
 */
package audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.text.format.DateUtils;

import com.elvalio.itelmobiledialer.media.AudioInterface;
import com.elvalio.itelmobiledialer.media.OPUSInterface;
import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DialerUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Random;

import timber.log.Timber;

/**
 * The constructor starts this thread, and run() allocates packetBuffer, pcmBuffer and the three
 * packets. Other methods rely on those existing, so they work only after run() has begun.
 */
public final class MediaDataSender extends Thread {
  /**
   * Wraps packetBuffer; its length is set again before every send, including when trailing
   * duplicate bytes are appended past the packet.
   */
  public volatile DatagramPacket outPacket;
  /**
   * Shares recvBuffer with dummyPacket until run() gives dummyPacket its own random data array.
   */
  public volatile DatagramPacket sidePacket;
  public volatile DatagramPacket dummyPacket;
  /**
   * Bytes written after the header for the current packet; reset to 0 at the start of each audio
   * pass and grown as frames are encoded and sequence bytes appended.
   */
  public int payloadLength;
  /**
   * Start of the payload: 12 behind the plain RTP header, or rtpHeaderLength in byte-saver mode.
   */
  public int payloadOffset;
  /**
   * 2000 bytes allocated in run(); it also holds the trailer bytes written past the packet end for
   * duplicates and the randomizing step.
   */
  public byte[] packetBuffer;
  public long frameDurationMs;
  public byte[] recvBuffer;
  /**
   * Number of 80-sample (10 ms) frames per packet; forced to 6 when codecType is 120.
   */
  public int framesPerPacket;
  /**
   * How many extra copies of each audio packet are sent, each with its own trailer.
   */
  public int duplicateCount;
  public int rtpHeaderLength;
  public short[] pcmBuffer;
  /**
   * Loop condition of run(); once false the thread finishes its current pass, leaves the loop and
   * releases the Opus encoder.
   */
  public volatile boolean running = false;
  public volatile boolean byteSaverOn = false;
  /**
   * True while the thread is parked on waitLock; it starts true, so right after start() the thread
   * waits until prepareSession() wakes it.
   */
  public volatile boolean waiting = true;
  /**
   * -1 means no digit pending; 0-9 are digits, 10 is '*' and 11 is '#', as set by queueDtmfKey().
   */
  public volatile int dtmfDigit = -1;
  /**
   * Sized to packetBuffer.length (2000) shorts, so copying requiredSamples from it works while
   * framesPerPacket * 80 stays at or below 2000.
   */
  public short[] silenceBuffer;
  /**
   * Sample counts of the loaded tones, set as a side effect of the loader methods; they stay 0
   * when loading fails.
   */
  public int rbtLength = 0;
  public int holdLength = 0;
  /**
   * When set and no ringback or hold tone applies, run() sends silence instead of microphone
   * audio.
   */
  public volatile boolean paused = false;
  public boolean halfVolume;
  public SIPProvider provider;
  public SocketPool tcpVoiceRelay = null;
  public SocketManager tcpVoiceSender = null;
  /**
   * Open raw PCM output of the current recording, null when none; stopRecording() closes it and
   * converts the file to WAV.
   */
  public volatile FileOutputStream recordStream = null;
  public File recordFile = null;
  public AudioRecorder audioRecorder = null;
  public SocialBypassManager socialBypass = null;
  /**
   * 160 bytes: one 80-sample frame as 16-bit little-endian PCM, reused for every recorded frame.
   */
  public byte[] scratchBytes = new byte[160];

  /**
   * Fields are set before start() so run() sees provider and audioRecorder; because start() is the
   * last step, the thread begins at construction and parks on waitLock at once.
   */
  public MediaDataSender(SIPProvider sipProvider) {
    super("MediaDataSend");
    provider = sipProvider;
    byteSaverOn = SIPProvider.getConfig().byteSaver > 0;
    halfVolume = DialerUtils.needsHalfGain();

    AudioManager audioManager = (AudioManager) provider.dialerService.getSystemService(Context.AUDIO_SERVICE);
    audioRecorder = AudioRecorder.getInstance(sipProvider);
    start();
  }

  /**
   * Reads the ringback asset as 16-bit little-endian samples; the byte count halved gives the
   * sample count, e.g. a 16000-byte asset yields 8000 samples in rbtLength. On IOException it
   * returns null, and run() then never plays ringback.
   */
  public final short[] loadRingbackTone() {
    try (InputStream stream = provider.dialerService.getAssets().open("rbt.raw")) {
      int length = stream.available();
      byte[] data = new byte[length];
      stream.read(data);
      rbtLength = length >> 1;
      short[] samples = new short[rbtLength];
      ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
      return samples;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Works like loadRingbackTone() for the hold tone and sets holdLength; a null return disables
   * the hold-tone branch in run().
   */
  public final short[] loadHoldTone() {
    try (InputStream stream = provider.dialerService.getAssets().open("hold.raw")) {
      int length = stream.available();
      byte[] data = new byte[length];
      stream.read(data);
      holdLength = length >> 1;
      short[] samples = new short[holdLength];
      ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
      return samples;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Synchronized with getDtmfDigit(), so the caller's write and the sender thread's reads go
   * through the same monitor.
   */
  public final synchronized void setDtmfDigit(int digit) {
    dtmfDigit = digit;
  }

  public final synchronized int getDtmfDigit() {
    return dtmfDigit;
  }

  /**
   * Fills the RFC 2833 event payload for the given step of a DTMF digit.
   * Returns {status, next step, sequence}: status 1 means send, 0 means done, -1 means invalid step.
   */
  public final int[] prepareDtmf(int digit, int index, int sequence, byte[] buffer) {
    // Byte 12 always gets the digit itself; byte 13 is 0 while the tone lasts and -128 (top bit
    // set) on the final packets; bytes 14-15 hold a big-endian duration that grows per step, e.g.
    // step 4 writes 1 and -32, which is 0x01E0 = 480. Digits outside 0-11 reach the default
    // branch, write nothing and report status 1.
    switch (digit) {
      case 0:
        // Each digit has its own last step (13 here, 10, 11 or 12 for others); the call after it
        // returns status 0 and ends the train.
        if (index > 13) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          // Steps 1-3 repeat the first payload without advancing the sequence, so those three
          // packets share one sequence number.
          case 1:
          case 2:
          case 3:
            buffer[12] = 0;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 0;
            buffer[13] = 0;
            buffer[14] = 1;
            // From step 4 on, each new duration advances the sequence by one.
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 0;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 0;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 0;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            buffer[12] = 0;
            buffer[13] = 0;
            buffer[14] = 4;
            sequence++;
            buffer[15] = 96;
            break;
          case 9:
            buffer[12] = 0;
            buffer[13] = 0;
            buffer[14] = 5;
            sequence++;
            buffer[15] = 0;
            break;
          case 10:
            buffer[12] = 0;
            buffer[13] = 0;
            buffer[14] = 5;
            sequence++;
            buffer[15] = -96;
            break;
          // The first end step advances the sequence and falls through; the next two steps repeat
          // the end packet with the same sequence, so the end is sent three times.
          case 11:
            sequence++;
          case 12:
          case 13:
            buffer[12] = 0;
            buffer[13] = -128;
            buffer[14] = 6;
            buffer[15] = 64;
            break;
          // Step 0 or a negative step yields status -1, which the caller treats as finished, the
          // same as 0.
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 1:
        if (index > 11) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 1;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 1;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 1;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 1;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 1;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            buffer[12] = 1;
            buffer[13] = 0;
            buffer[14] = 4;
            sequence++;
            buffer[15] = 96;
            break;
          case 9:
            sequence++;
          case 10:
          case 11:
            buffer[12] = 1;
            buffer[13] = -128;
            buffer[14] = 5;
            buffer[15] = 0;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 2:
        if (index > 11) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 2;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 2;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 2;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 2;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 2;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            buffer[12] = 2;
            buffer[13] = 0;
            buffer[14] = 4;
            sequence++;
            buffer[15] = 96;
            break;
          case 9:
            sequence++;
          case 10:
          case 11:
            buffer[12] = 2;
            buffer[13] = -128;
            buffer[14] = 4;
            buffer[15] = -80;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 3:
        if (index > 12) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 3;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 3;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 3;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 3;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 3;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            buffer[12] = 3;
            buffer[13] = 0;
            buffer[14] = 5;
            sequence++;
            buffer[15] = 0;
            break;
          case 9:
            buffer[12] = 3;
            buffer[13] = 0;
            buffer[14] = 5;
            sequence++;
            buffer[15] = 80;
            break;
          case 10:
            sequence++;
          case 11:
          case 12:
            buffer[12] = 3;
            buffer[13] = -128;
            buffer[14] = 5;
            buffer[15] = 80;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 4:
        if (index > 11) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 4;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 4;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 4;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 4;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 4;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            buffer[12] = 4;
            buffer[13] = 0;
            buffer[14] = 4;
            sequence++;
            buffer[15] = 96;
            break;
          case 9:
            sequence++;
          case 10:
          case 11:
            buffer[12] = 4;
            buffer[13] = -128;
            buffer[14] = 5;
            buffer[15] = 0;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 5:
        if (index > 11) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 5;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 5;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 5;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 5;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 5;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            buffer[12] = 5;
            buffer[13] = 0;
            buffer[14] = 4;
            sequence++;
            buffer[15] = 96;
            break;
          case 9:
            sequence++;
          case 10:
          case 11:
            buffer[12] = 5;
            buffer[13] = -128;
            buffer[14] = 5;
            buffer[15] = 0;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 6:
        if (index > 10) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 6;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 6;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 6;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 6;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 6;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            sequence++;
          case 9:
          case 10:
            buffer[12] = 6;
            buffer[13] = -128;
            buffer[14] = 4;
            buffer[15] = 16;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 7:
        if (index > 10) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 7;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 7;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 7;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 7;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 7;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            sequence++;
          case 9:
          case 10:
            buffer[12] = 7;
            buffer[13] = -128;
            buffer[14] = 4;
            buffer[15] = 16;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 8:
        if (index > 10) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 8;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 8;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 8;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 8;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 8;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            sequence++;
          case 9:
          case 10:
            buffer[12] = 8;
            buffer[13] = -128;
            buffer[14] = 4;
            buffer[15] = 96;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 9:
        if (index > 10) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 9;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 9;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 9;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 9;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 9;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            sequence++;
          case 9:
          case 10:
            buffer[12] = 9;
            buffer[13] = -128;
            buffer[14] = 4;
            buffer[15] = 16;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 10:
        if (index > 11) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 10;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 10;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 10;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 10;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 10;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            buffer[12] = 10;
            buffer[13] = 0;
            buffer[14] = 4;
            sequence++;
            buffer[15] = 96;
            break;
          case 9:
            sequence++;
          case 10:
          case 11:
            buffer[12] = 10;
            buffer[13] = -128;
            buffer[14] = 4;
            buffer[15] = -80;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      case 11:
        if (index > 11) {
          return new int[]{0, index, sequence};
        }
        switch (index) {
          case 1:
          case 2:
          case 3:
            buffer[12] = 11;
            buffer[13] = 0;
            buffer[14] = 1;
            buffer[15] = 64;
            break;
          case 4:
            buffer[12] = 11;
            buffer[13] = 0;
            buffer[14] = 1;
            sequence++;
            buffer[15] = -32;
            break;
          case 5:
            buffer[12] = 11;
            buffer[13] = 0;
            buffer[14] = 2;
            sequence++;
            buffer[15] = -128;
            break;
          case 6:
            buffer[12] = 11;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = 32;
            break;
          case 7:
            buffer[12] = 11;
            buffer[13] = 0;
            buffer[14] = 3;
            sequence++;
            buffer[15] = -64;
            break;
          case 8:
            buffer[12] = 11;
            buffer[13] = 0;
            buffer[14] = 4;
            sequence++;
            buffer[15] = 96;
            break;
          case 9:
            sequence++;
          case 10:
          case 11:
            buffer[12] = 11;
            buffer[13] = -128;
            buffer[14] = 4;
            buffer[15] = -80;
            break;
          default:
            return new int[]{-1, index, sequence};
        }
        break;
      default:
        break;
    }
    // Status 1 tells the caller to send the filled buffer, with the step advanced by one and the
    // sequence for the header. Trace for digit 6: steps 1-3 keep s, steps 4-7 give s+1 to s+4,
    // step 8 gives s+5, steps 9-10 repeat s+5, and step 11 returns status 0.
    return new int[]{1, index + 1, sequence};
  }

  /**
   * Points all three packets at the provider's current remote address; run() must have created
   * them first, or the fields are still null.
   */
  public final void setRemoteAddress() {
    outPacket.setSocketAddress(provider.remoteAddress);
    sidePacket.setSocketAddress(provider.remoteAddress);
    dummyPacket.setSocketAddress(provider.remoteAddress);
  }

  /**
   * Only sets the flag; run() reads it each pass and sends silence while it is set, unless
   * ringback or hold audio takes precedence.
   */
  public final void pause() {
    paused = true;
  }

  public final void unpause() {
    paused = false;
  }

  /**
   * Little-endian 4 bytes as the WAV header needs, e.g. 0x12345678 becomes 78 56 34 12.
   */
  public static byte[] intToBytes(int value) {
    return new byte[]{(byte) (value & 255), (byte) ((value >> 8) & 255),
        (byte) ((value >> 16) & 255), (byte) ((value >> 24) & 255)};
  }

  /**
   * Little-endian 2 bytes, e.g. 1 becomes 01 00.
   */
  public static byte[] shortToBytes(short value) {
    return new byte[]{(byte) (value & 255), (byte) ((value >>> 8) & 255)};
  }

  /** Rewrites the raw 8 kHz 16-bit mono PCM file as a WAV file in place. */
  public final void wrapAsWav(File file) {
    try {
      // Moves the raw data to a temporary name, so the WAV can be written under the original path
      // while the raw bytes are copied from the temporary file.
      File temp = new File(file.getAbsolutePath() + "_temp_" + DialerUtils.randomInt());
      File output = new File(file.getAbsolutePath());
      file.renameTo(temp);

      long channels = 1;
      long bitsPerSample = 16;
      long sampleRate = 8000;
      // 8000 * 1 * 16 / 8 = 16000 bytes per second, and the block align is 2 bytes per sample.
      long byteRate = sampleRate * channels * bitsPerSample / 8;
      int bytesPerBlock = (int) (channels * bitsPerSample / 8);

      long sourceSize = temp.length();
      long dataLength = sourceSize;
      // The RIFF size covers everything after its own field: 36 header bytes plus the data, e.g.
      // one second of audio (16000 bytes) gives 16036, with a 44-byte header in all.
      long totalLength = dataLength + 36;

      FileOutputStream fos = new FileOutputStream(output);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      DataOutputStream out = new DataOutputStream(bos);
      out.writeBytes("RIFF");
      byte[] bytes = intToBytes((int) totalLength);
      out.write(bytes, 0, 4);
      out.writeBytes("WAVE");
      out.writeBytes("fmt ");
      // fmt chunk of size 16, then format code 1, which marks uncompressed PCM.
      bytes = intToBytes(16);
      out.write(bytes, 0, bytes.length);
      byte[] shortBytes = shortToBytes((short) 1);
      out.write(shortBytes, 0, shortBytes.length);
      shortBytes = shortToBytes((short) channels);
      out.write(shortBytes, 0, shortBytes.length);
      bytes = intToBytes((int) sampleRate);
      out.write(bytes, 0, bytes.length);
      bytes = intToBytes((int) byteRate);
      out.write(bytes, 0, bytes.length);
      shortBytes = shortToBytes((short) bytesPerBlock);
      out.write(shortBytes, 0, shortBytes.length);
      shortBytes = shortToBytes((short) bitsPerSample);
      out.write(shortBytes, 0, shortBytes.length);
      out.writeBytes("data");
      // The data chunk size is the raw file length, and the raw bytes follow unchanged, already
      // 16-bit little-endian.
      bytes = intToBytes((int) sourceSize);
      out.write(bytes, 0, bytes.length);

      byte[] buffer = new byte[1024];
      FileInputStream fis = new FileInputStream(temp);
      int length;
      while ((length = fis.read(buffer)) > 0) {
        out.write(buffer, 0, length);
      }
      fis.close();

      out.flush();
      out.close();
      // Deleting the temporary file completes the rewrite in place; on IOException the trace is
      // printed and the temporary file can remain.
      temp.delete();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets waiting so run() parks on its next pass and zeroes durationActive to stop duration
   * broadcasts. If a recording is open, it flushes and closes it, rewrites it as WAV, reports it
   * for the active call and asks the media scanner to rescan external storage. The inner block
   * locks the same monitor again, which Java allows because monitors are reentrant.
   */
  public final void stopRecording() {
    synchronized (this) {
      waiting = true;
      byte[][] table = SIPProvider.dataTable;
      durationActive = 0L;

      synchronized (this) {
        if (recordStream != null) {
          try {
            recordStream.flush();
            recordStream.close();
            wrapAsWav(recordFile);
            if (SIPProvider.activeCall != null) {
              provider.dialerService.onRecordingSaved(recordFile, SIPProvider.activeCall.callId);
            }
            // Cleared only after every step above succeeds; an exception from close or reporting
            // leaves both fields set.
            recordStream = null;
            recordFile = null;
            provider.dialerService.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Timing for the duration display: startTime is the base, lastDisplayTime the latest check, and
   * durationActive above 0 enables updates in run(); elapsedTime is scratch for
   * updateDurationDisplay().
   */
  public long elapsedTime;
  public long startTime;
  public volatile long durationActive = 0L;
  public long lastDisplayTime;

  public StringBuilder durationBuilder = new StringBuilder();
  public String durationText = "";

  /**
   * Formats lastDisplayTime - startTime as H:MM:SS, or MM:SS below an hour, and broadcasts it.
   * E.g. 3,725,000 ms gives hour 1 and 125,000 ms left, then 2 minutes as "02:", then 5 seconds as
   * "05", so "1:02:05". It reuses the shared builder and elapsedTime fields.
   */
  public final void updateDurationDisplay() {
    durationBuilder.setLength(0);
    elapsedTime = lastDisplayTime - startTime;
    if (elapsedTime > DateUtils.HOUR_IN_MILLIS) {
      durationBuilder.append(elapsedTime / DateUtils.HOUR_IN_MILLIS).append(':');
      elapsedTime %= DateUtils.HOUR_IN_MILLIS;
    }
    if (elapsedTime > DateUtils.MINUTE_IN_MILLIS) {
      if (elapsedTime / DateUtils.MINUTE_IN_MILLIS < 10) {
        durationBuilder.append('0');
      }
      durationBuilder.append(elapsedTime / DateUtils.MINUTE_IN_MILLIS).append(':');
      elapsedTime %= DateUtils.MINUTE_IN_MILLIS;
    } else {
      durationBuilder.append("00:");
    }
    if (elapsedTime / DateUtils.SECOND_IN_MILLIS < 10) {
      durationBuilder.append('0');
    }
    durationBuilder.append(elapsedTime / DateUtils.SECOND_IN_MILLIS);
    byte[][] table = SIPProvider.dataTable;
    provider.dialerService.broadcastValue("display_duration", durationBuilder.toString());
  }

  /**
   * Maps a keypad character to a digit code for the sender thread: '*' to 10, '#' to 11, and
   * '0'-'9' to 0-9 by subtracting '0' (48); run() picks the digit up on its next pass.
   */
  public final void queueDtmfKey(char key) {
    if (key == '*') {
      setDtmfDigit(10);
    } else if (key == '#') {
      setDtmfDigit(11);
    } else {
      setDtmfDigit(key - 48);
    }
  }

  /**
   * Sets up the next call and wakes the sender thread; it writes the header into packetBuffer, so
   * run() must have allocated that buffer first.
   */
  public final void prepareSession() {
    synchronized (this) {
      // The alternate TCP transport is switched off unless the call is already answered, and
      // forced on for the DU network type.
      if (SIPProvider.callState != CallState._200_OK) {
        SIPProvider.alternateTcpMode = false;
      }
      if (ConnectionService.networkType == ConnectionService.NetworkType.DU) {
        SIPProvider.alternateTcpMode = true;
      }
      framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
      duplicateCount = SIPProvider.getConfig().duplicateOutgoingPacket;
      rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
      byteSaverOn = SIPProvider.getConfig().byteSaver > 0;
      // In byte-saver mode the header bytes are random and stay fixed for the session; the
      // sequence number goes after the payload instead.
      if (byteSaverOn) {
        payloadOffset = rtpHeaderLength;
        if (rtpHeaderLength > 0) {
          for (int index = 0; index < rtpHeaderLength; index++) {
            packetBuffer[index] = (byte) ((DialerUtils.randomInt()) & 255);
          }
        }
      } else {
        // Plain RTP header: version 2, payload type, fixed SSRC
        payloadOffset = 12;
        packetBuffer[0] = -128;
        // Header payload type: 9818 is sent as 8 and 9018 as 0; any other codecType is used as it
        // is.
        packetBuffer[1] = (byte) (SIPProvider.codecType == 9818 ? 8 : SIPProvider.codecType == 9018 ? 0 : SIPProvider.codecType);
        packetBuffer[8] = 25;
        packetBuffer[9] = 46;
        packetBuffer[10] = 32;
        packetBuffer[11] = 77;
      }
      if (SIPProvider.codecType == 120) {
        framesPerPacket = 6;
      } else {
        framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
      }
      // pcmBuffer is reallocated for the new frame count at 80 samples per frame, e.g. 2 frames
      // give 160 samples and a frameDurationMs of 20.
      pcmBuffer = new short[framesPerPacket * 80];
      short[] sidePcmBuffer = new short[framesPerPacket * 80];
      frameDurationMs = 10 * framesPerPacket;
      // The rotating-socket helper is created once, and only when RTP is not carried over TCP.
      if (SIPProvider.getConfig().enableSocialBypass == 1 && socialBypass == null
          && !SIPProvider.getConfig().useTCPforRTP) {
        socialBypass = new SocialBypassManager(provider);
      }
      // Wake the sending thread and wait until it has left its waiting state
      while (waiting) {
        synchronized (waitLock) {
          waitLock.notify();
        }
        try {
          // Polls every 5 ms; run() clears waiting in the finally after wait(), so this loop ends
          // once the thread is awake, and a notify sent before the thread reached wait() is simply
          // repeated.
          Thread.sleep(5L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Clearing the played-audio history means the recording mix starts with audio played from
      // this call on, not with frames queued earlier.
      LinkedList queue = MediaDataPlayer.pcmHistory;
      if (queue != null) {
        queue.clear();
      }

      // Opens a fresh recording file and closes any stream left open from before; a failure here
      // is only printed.
      if (SIPProvider.recordingEnabled && SIPProvider.recordingPath != null) {
        try {
          if (recordStream != null) {
            recordStream.close();
          }
          recordFile = new File(SIPProvider.recordingPath);
          recordStream = new FileOutputStream(recordFile);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Sends one packet on the transport the configuration selects: the primary TCP transport, the
   * alternate TCP transport, the rotating UDP sockets, or the given UDP socket. The TCP paths
   * print their own exceptions; the caller's loop catches anything thrown by the rotating path or
   * the plain UDP send.
   */
  public final void sendPacket(DatagramSocket socket, DatagramPacket packet) throws Exception {
    // With media disabled the packet is dropped, and each such call also closes any recording and
    // sets waiting, which parks the loop.
    if (!SIPProvider.mediaEnabled) {
      try {
        Thread.sleep(10L);
      } catch (Exception e) {
        e.printStackTrace();
      }
      stopRecording();
      return;
    }
    byte[][] table = SIPProvider.dataTable;
    if (SIPProvider.getConfig().useTCPforRTP && !SIPProvider.alternateTcpMode) {
      try {
        // Only one TCP transport stays active: the other is shut down before this one is resumed
        // and used.
        if (tcpVoiceSender != null && !tcpVoiceSender.paused) {
          tcpVoiceSender.shutdown();
        }
        if (tcpVoiceRelay == null) {
          tcpVoiceRelay = new SocketPool(provider);
        }
        if (tcpVoiceRelay.paused) {
          tcpVoiceRelay.resume();
        }
        tcpVoiceRelay.send(packet);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (SIPProvider.getConfig().useTCPforRTP && SIPProvider.alternateTcpMode) {
      try {
        if (tcpVoiceRelay != null && !tcpVoiceRelay.paused) {
          tcpVoiceRelay.shutdown();
        }
        if (tcpVoiceSender == null) {
          tcpVoiceSender = new SocketManager(provider);
        }
        if (tcpVoiceSender.paused) {
          tcpVoiceSender.resume();
        }
        tcpVoiceSender.send(packet);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (SIPProvider.getConfig().enableSocialBypass == 1) {
      SocialBypassManager bypass = socialBypass;
      // Throws if prepareSession() did not create the helper, for example when useTCPforRTP was
      // set at that time; run() catches it for the pass.
      Objects.requireNonNull(bypass);
      try {
        if (SIPProvider.getConfig().enableSocialBypass == 1 && !SIPProvider.bypassAddresses.isEmpty()) {
          // Each packet goes to the address at bypassIndex, replacing the address already set on
          // the packet.
          packet.setSocketAddress(SIPProvider.bypassAddresses.get(bypass.bypassIndex));
        }
        DatagramSocket[] sockets = bypass.sockets;
        int current = bypass.socketIndex;
        if (sockets[current] != null) {
          sockets[current].send(packet);
          // Counted only after a send, so failed sends do not advance the rotation.
          bypass.socketOffset++;
        }
      } catch (Exception e) {
        byte[][] sendTable = SIPProvider.dataTable;
        e.printStackTrace();
      }
      // Rotate to the next address and a fresh local socket after enough packets
      if (bypass.socketOffset % SIPProvider.getConfig().socialPacketSendingLimit == 0) {
        if (SIPProvider.getConfig().enableSocialBypass == 1 && !SIPProvider.bypassAddresses.isEmpty()) {
          // Cycles through the address list, e.g. with three addresses index 2 wraps to 0.
          bypass.bypassIndex = (bypass.bypassIndex + 1) % SIPProvider.bypassAddresses.size();
        }
        bypass.socketOffset = 0;
        bypass.socketIndex = (bypass.socketIndex + 1) % bypass.socketCount;
        DatagramSocket newSocket = null;
        // Retries until a port binds; each SocketException just leads to another random port.
        while (newSocket == null) {
          // Yields a port from 4000 to 49999: the raw value is 4000 to 53999, values from 50000 up
          // wrap to 0 to 3999 under the modulo and get 4000 added, e.g. 52000 becomes 2000 and
          // then 6000.
          int port = ((int) (Math.random() * 50000.0) + 4000 & 0xffff) % 50000;
          if (port < 4000) {
            port += 4000;
          }
          try {
            byte[][] portTable = SIPProvider.dataTable;
            newSocket = new DatagramSocket(port);
          } catch (SocketException e) {
            // port in use, try another one
            byte[][] portTable = SIPProvider.dataTable;
          }
        }
        bypass.s = newSocket;
        boolean[] pending = bypass.receiverActive;
        int current = bypass.socketIndex;
        // The slot is marked pending so its receiver gets the new socket, resumed with it if
        // running or given it as its socket otherwise; then the old socket in the slot is closed
        // and the flag cleared.
        pending[current] = true;
        byte[][] swapTable = SIPProvider.dataTable;
        if (pending[current]) {
          try {
            if (bypass.receivers[current].running) {
              bypass.receivers[bypass.socketIndex].resume(bypass.s);
            } else {
              bypass.receivers[bypass.socketIndex].socket = bypass.s;
            }
            DatagramSocket[] sockets = bypass.sockets;
            int oldIndex = bypass.socketIndex;
            if (sockets[oldIndex] != null) {
              sockets[oldIndex].close();
            }
            bypass.sockets[bypass.socketIndex] = null;
          } catch (Exception e) {
            byte[][] closeTable = SIPProvider.dataTable;
            e.printStackTrace();
          }
          bypass.receiverActive[bypass.socketIndex] = false;
        }
        // The new socket is installed in the slot even when the handoff above threw.
        bypass.sockets[bypass.socketIndex] = bypass.s;
      }
      SIPProvider sipProvider = provider;
      Objects.requireNonNull(sipProvider);
      // Pending signalling messages are resent from here: every 1000 ms normally, or in resendMode
      // 1 after a random 30000, 45000 or 60000 ms drawn on each call.
      if (SIPProvider.pendingMessages.size() > 0) {
        long interval = sipProvider.resendMode == 1 ? (new Random().nextInt(3) + 2) * 15000 : 1000L;
        if (System.currentTimeMillis() - sipProvider.lastResendTime - interval >= 0L) {
          sipProvider.resendPendingMessages();
          sipProvider.lastResendTime = System.currentTimeMillis();
        }
      }
    } else {
      // Plain UDP; with a null socket the packet is dropped.
      if (socket != null) {
        socket.send(packet);
      }
    }
  }

  /**
   * Does one-time setup of buffers, header, codecs and tones, then loops: it parks while waiting,
   * sends a pending DTMF digit, or builds and sends one audio packet per pass. Each pass catches
   * its own exceptions, so a failure costs only that packet.
   */
  @Override
  public final void run() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    running = true;
    framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
    duplicateCount = SIPProvider.getConfig().duplicateOutgoingPacket;
    rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
    boolean utilEnabled = DialerUtils.enabled;
    short[] rbt = loadRingbackTone();
    short[] hold = loadHoldTone();
    // Holds the header, the payload and the trailer bytes appended by the randomizing and
    // duplicate steps.
    packetBuffer = new byte[2000];
    byteSaverOn = SIPProvider.getConfig().byteSaver > 0;
    if (byteSaverOn) {
      payloadOffset = rtpHeaderLength;
      if (rtpHeaderLength > 0) {
        for (int index = 0; index < rtpHeaderLength; index++) {
          packetBuffer[index] = (byte) ((DialerUtils.randomInt()) & 255);
        }
      }
    } else {
      // Plain RTP header: version 2, payload type, fixed SSRC
      payloadOffset = 12;
      packetBuffer[0] = -128;
      packetBuffer[1] = (byte) (SIPProvider.codecType == 9818 ? 8 : SIPProvider.codecType == 9018 ? 0 : SIPProvider.codecType);
      packetBuffer[8] = 25;
      packetBuffer[9] = 46;
      packetBuffer[10] = 32;
      packetBuffer[11] = 77;
    }
    if (SIPProvider.codecType == 120) {
      framesPerPacket = 6;
    }
    pcmBuffer = new short[framesPerPacket * 80];
    short[] sidePcmBuffer = new short[framesPerPacket * 80];
    byte[] tempPacket = new byte[2000];
    byte[] hsBuffer = new byte[framesPerPacket * 80 * 2];
    short[] mediaBuffer = new short[80];
    short[] sidePcmArray = new short[80];
    DatagramSocket socket = SIPProvider.mediaSocket;
    // sidePacket and dummyPacket share recvBuffer, apart from outPacket's buffer.
    recvBuffer = new byte[packetBuffer.length];
    silenceBuffer = new short[packetBuffer.length];
    Arrays.fill(silenceBuffer, (short) 0);
    outPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
    sidePacket = new DatagramPacket(recvBuffer, packetBuffer.length);
    dummyPacket = new DatagramPacket(recvBuffer, packetBuffer.length);
    frameDurationMs = 10 * framesPerPacket;
    AudioInterface audioEncoder = AudioInterface.getInstance();
    OPUSInterface opus = new OPUSInterface();
    UlawCodec ulaw = UlawCodec.getInstance();
    ALawEncoder alaw = ALawEncoder.getInstance();
    // Packets between duration updates for about 500 ms, e.g. 2 frames per packet gives 500 / 20 =
    // 25; above 50 frames per packet the division gives 0 and 2 is used.
    int tickle = 500 / (10 * framesPerPacket);
    if (tickle <= 0) {
      tickle = 2;
    }
    // RTP timestamp shared by voice and DTMF packets; it advances by the samples each packet
    // covers.
    int vocie_timestamp = 909000;
    int rbtPosition = 0;
    int holdPosition = 0;
    // Sequence counter shared by voice and DTMF; a digit's train continues from it and writes back
    // its last value.
    int packetCount = 1;
    while (running) {
      try {
        /* Awaiting the start of a call? */
        if (waiting) {
          // While no call is active the microphone is released and both TCP transports are shut
          // down.
          audioRecorder.releaseRecorder();
          if (SIPProvider.getConfig().useTCPforRTP) {
            if (tcpVoiceRelay != null) {
              tcpVoiceRelay.shutdown();
            }
            if (tcpVoiceSender != null) {
              tcpVoiceSender.shutdown();
            }
          }
          synchronized (waitLock) {
            try {
              // Blocks until prepareSession() notifies; the finally clears waiting even if wait()
              // throws, and that is what ends prepareSession()'s polling.
              waitLock.wait();
            } catch (Exception e) {
            } finally {
              waiting = false;
            }
          }
          Timber.i("MediaDataSend wake from wait time: " + System.currentTimeMillis());
          // Socket and address are read again after each wake, since a new call can use different
          // ones.
          socket = SIPProvider.mediaSocket;
          outPacket.setSocketAddress(provider.remoteAddress);
          setDtmfDigit(-1);
          // Checked after waking, so clearing running and then notifying ends the thread without
          // sending.
          if (!running) {
            break;
          }
          // The TCP transport that matches alternateTcpMode is created if needed and resumed at
          // the start of each call.
          if (SIPProvider.getConfig().useTCPforRTP) {
            if (!SIPProvider.alternateTcpMode) {
              if (tcpVoiceRelay == null) {
                tcpVoiceRelay = new SocketPool(provider);
              }
              tcpVoiceRelay.resume();
            }
            if (SIPProvider.alternateTcpMode) {
              if (tcpVoiceSender == null) {
                tcpVoiceSender = new SocketManager(provider);
              }
              tcpVoiceSender.resume();
            }
          }
        }
        /* Handling DTMF */
        if (getDtmfDigit() != -1) {
          byte[] dtmfPacketBuffer = new byte[16];
          DatagramPacket dtmfPacket = new DatagramPacket(dtmfPacketBuffer, 16);
          dtmfPacket.setSocketAddress(provider.remoteAddress);
          // One 16-byte packet: a 12-byte RTP header plus a 4-byte event payload; the timestamp is
          // written once and stays the same for every packet of the digit.
          dtmfPacketBuffer[4] = (byte) ((vocie_timestamp >> 24) & 255);
          dtmfPacketBuffer[5] = (byte) ((vocie_timestamp >> 16) & 255);
          dtmfPacketBuffer[6] = (byte) ((vocie_timestamp >> 8) & 255);
          dtmfPacketBuffer[7] = (byte) ((vocie_timestamp & 255));
          dtmfPacketBuffer[0] = -128;
          // Byte 1 sets the marker bit with payload type 96 (0xE0) or, for any other negotiated
          // type, 101 (0xE5).
          if (provider.dtmfPayloadType == 96) {
            dtmfPacketBuffer[1] = -32;
          } else {
            dtmfPacketBuffer[1] = -27;
          }
          dtmfPacketBuffer[8] = 25;
          dtmfPacketBuffer[9] = 46;
          dtmfPacketBuffer[10] = 32;
          dtmfPacketBuffer[11] = 77;
          int sequence = packetCount;
          int step = 1;
          while (true) {
            // The sequence is written after prepareDtmf() runs, so an increment it makes appears
            // in this packet's header.
            int[] dtmfResult = prepareDtmf(getDtmfDigit(), step, sequence, dtmfPacketBuffer);
            dtmfPacketBuffer[2] = (byte) ((dtmfResult[2] >> 8) & 255);
            dtmfPacketBuffer[3] = (byte) (dtmfResult[2] & 255);
            Timber.d(
                "prepareNextDTMF result: result[0]:" + dtmfResult[0] + " result[1]:" + dtmfResult[1]
                    + " result[2]:" + dtmfResult[2]);
            // Step and sequence carry over between calls, and packetCount keeps the last sequence
            // so the next voice packet follows on from it.
            step = dtmfResult[1];
            packetCount = dtmfResult[2];
            // Status 0 (past the last step) or -1 ends the train without sending.
            if (dtmfResult[0] <= 0) {
              break;
            }
            sendPacket(socket, dtmfPacket);
            Timber.d("Sending DTMF");
            sequence = packetCount;
          }
          // Clearing the digit and skipping the audio part means this pass sends no voice packet.
          setDtmfDigit(-1);
          continue;
        }
        /* Handling audio packets */
        payloadLength = 0;
        // 80 samples per 10 ms frame, e.g. 2 frames need 160 samples.
        int requiredSamples = framesPerPacket * 80;
        int readSamples = 0;
        while (readSamples < requiredSamples) {
          int count = audioRecorder.readSamples(pcmBuffer, readSamples, requiredSamples - readSamples);
          readSamples += count;
          Timber.d("Audio data read length: " + readSamples);
          // A read of zero or less stops the loop early; samples not filled keep what the buffer
          // held from the previous packet.
          if (count <= 0) {
            break;
          }
        }
        byte[][] table = SIPProvider.dataTable;
        // The gain is 0.5 when the device needs half gain; otherwise terVoiceGain is applied only
        // when it is above 1.
        if (halfVolume) {
          MediaDataPlayer.applyGain(pcmBuffer, requiredSamples, 0.5);
        } else {
          if (SIPProvider.getConfig().terVoiceGain > 1) {
            MediaDataPlayer.applyGain(pcmBuffer, requiredSamples, SIPProvider.getConfig().terVoiceGain);
          }
        }
        // Replace the microphone audio with ringback, hold tone or silence where needed
        if (provider.playRingback && rbt != null) {
          int nextPosition = rbtPosition + requiredSamples;
          // A block is copied only if it ends before the tone's end; the block that would reach it
          // keeps microphone audio and the position wraps to 0. E.g. length 8000 and 160 samples:
          // position 7840 gives 8000, not below 8000, so nothing is copied and the position
          // resets.
          if (nextPosition < rbtLength) {
            System.arraycopy(rbt, rbtPosition, pcmBuffer, 0, requiredSamples);
          }
          if (rbtPosition < rbtLength - requiredSamples) {
            rbtPosition = nextPosition;
          } else {
            rbtPosition = 0;
          }
        } else if ((SIPProvider.onHold || provider.isValidSigning(provider.getSignature()) == 0)
            && hold != null) {
          // The hold tone also plays when isValidSigning(getSignature()) returns 0; positions wrap
          // as for ringback.
          int nextPosition = holdPosition + requiredSamples;
          if (nextPosition < holdLength) {
            System.arraycopy(hold, holdPosition, pcmBuffer, 0, requiredSamples);
          }
          if (holdPosition < holdLength - requiredSamples) {
            holdPosition = nextPosition;
          } else {
            holdPosition = 0;
          }
        } else if (SIPProvider.callState != CallState._200_OK || paused) {
          // Silence is sent before the call is answered or while paused.
          System.arraycopy(silenceBuffer, 0, pcmBuffer, 0, requiredSamples);
        }

        /* Record the call, mixing in the received audio */
        if (SIPProvider.recordingEnabled && SIPProvider.callState == CallState._200_OK) {
          try {
            // The recording file is opened here on demand if prepareSession() did not open one and
            // the thread is not parked.
            if (recordStream == null && !waiting && SIPProvider.recordingPath != null) {
              recordFile = new File(SIPProvider.recordingPath);
              recordStream = new FileOutputStream(recordFile);
            }
            short[] playerPcm = null;
            // Each 80-sample frame is paired with at most one frame polled from the player's
            // history, so the recording advances frame by frame with playback.
            for (int i = 0; i <= pcmBuffer.length - 80; i += 80) {
              short[] frame = new short[80];
              System.arraycopy(pcmBuffer, i, frame, 0, 80);
              LinkedList queue = MediaDataPlayer.pcmHistory;
              if (queue != null) {
                playerPcm = (short[]) queue.poll();
              }
              if (playerPcm == null) {
                ByteBuffer.wrap(scratchBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(frame);
              } else {
                int value = 0;
                for (int mixIndex = 0; mixIndex < 80; mixIndex++) {
                  // Sums are clamped to the 16-bit range, e.g. 30000 + 5000 = 35000 becomes 32767.
                  value = frame[mixIndex] + playerPcm[mixIndex];
                  if (value > 32767) {
                    frame[mixIndex] = 32767;
                  } else if (value < -32768) {
                    frame[mixIndex] = -32768;
                  } else {
                    frame[mixIndex] = (short) (value);
                  }
                }
                ByteBuffer.wrap(scratchBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(frame);
              }
              // Read once into a local because stopRecording() can set the volatile field to null
              // between the check and the write.
              OutputStream stream = recordStream;
              if (stream != null) {
                stream.write(scratchBytes);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Frame codecs encode 80 samples at a time; codecType 120 instead encodes the whole buffer
        // with Opus in one call.
        if (SIPProvider.codecType != 120) {
          Timber.i("issilence = " + false);
          int frameIndex = 0;
          while (frameIndex < framesPerPacket && running) {
            System.arraycopy(pcmBuffer, frameIndex * 80, mediaBuffer, 0, 80);
            if (SIPProvider.codecType == 18) {
              // The result is the bytes written: 10 is a full frame and goes on, 2 appends a short
              // frame and ends the packet, 0 ends the packet with nothing added for this frame;
              // any other value throws and loses the packet.
              int encodeResult = audioEncoder.encode(mediaBuffer, packetBuffer, payloadOffset + payloadLength);
              if (encodeResult == 0) {
                frameIndex++;
                break;
              }
              if (encodeResult == 2) {
                payloadLength += 2;
                frameIndex++;
                break;
              }
              if (encodeResult != 10) {
                throw new RuntimeException("Unknown value returned by AudioInterface.encode");
              }
              payloadLength += 10;
            } else if (SIPProvider.codecType == 0) {
              // One byte per sample, so each frame adds 80 payload bytes; 9818 and 9018 use the
              // A-law and μ-law encoders as 8 and 0 do.
              ulaw.encode(mediaBuffer, payloadOffset + payloadLength, packetBuffer);
              payloadLength += 80;
            } else if (SIPProvider.codecType == 8) {
              alaw.encode(mediaBuffer, payloadOffset + payloadLength, packetBuffer);
              payloadLength += 80;
            } else {
              if (SIPProvider.codecType == 9818) {
                alaw.encode(mediaBuffer, payloadOffset + payloadLength, packetBuffer);
                payloadLength += 80;
              } else if (SIPProvider.codecType == 9018) {
                ulaw.encode(mediaBuffer, payloadOffset + payloadLength, packetBuffer);
                payloadLength += 80;
              }
              if (payloadLength == framesPerPacket * 80) {
                short[] tempArray = sidePcmArray;
                sidePcmArray = mediaBuffer;
                mediaBuffer = tempArray;
              }
            }
            frameIndex++;
          }
          // The timestamp advances by 80 per frame consumed, including a frame that ended the
          // packet early.
          vocie_timestamp += frameIndex * 80;
        } else {
          // Opus output is staged in tempPacket and then copied behind the header; the timestamp
          // advances by 160 per frame.
          int encodedLength = opus.encode(pcmBuffer, pcmBuffer.length, tempPacket);
          payloadLength += encodedLength;
          System.arraycopy(tempPacket, 0, packetBuffer, payloadOffset, encodedLength);
          byte[][] opusTable = SIPProvider.dataTable;
          vocie_timestamp += 160 * framesPerPacket;
        }
        // Incremented before stamping, so the first audio packet after a DTMF train uses the next
        // number.
        ++packetCount;
        // Counts payload only, before sequence bytes are appended.
        SIPProvider.sentBytes += payloadLength;
        if (byteSaverOn) {
          // Compact mode: sequence number goes after the payload
          int sequencePosition = rtpHeaderLength + payloadLength;
          // Little-endian, low byte first, and counted into payloadLength so it is sent, e.g.
          // count 0x0102 writes 02 then 01.
          packetBuffer[sequencePosition] = (byte) (packetCount & 255);
          packetBuffer[sequencePosition + 1] = (byte) ((packetCount >> 8) & 255);
          payloadLength += 2;
        } else {
          // Plain RTP: big-endian sequence in bytes 2-3 and timestamp in bytes 4-7.
          packetBuffer[2] = (byte) ((packetCount >> 8) & 255);
          packetBuffer[3] = (byte) (packetCount & 255);
          packetBuffer[4] = (byte) ((vocie_timestamp >> 24) & 255);
          packetBuffer[5] = (byte) ((vocie_timestamp >> 16) & 255);
          packetBuffer[6] = (byte) ((vocie_timestamp >> 8) & 255);
          packetBuffer[7] = (byte) ((vocie_timestamp & 255));
        }
        // Runs every tickle packets or once 500 ms have passed since the last check. The
        // assignment updates lastDisplayTime either way, and the display refreshes only when more
        // than 500 ms have passed since startTime.
        if (durationActive > 0L
            && (packetCount % tickle == 0 || (System.currentTimeMillis() - lastDisplayTime) > 500L)) {
          if ((lastDisplayTime = System.currentTimeMillis()) - startTime > 500L) {
            updateDurationDisplay();
          }
        }
        int packetLength = payloadOffset + payloadLength;
        // Drops the last byte; in byte-saver mode that is the high sequence byte.
        if (SIPProvider.getConfig().useOneByteSequence != 0) {
          --packetLength;
        }
        if (SIPProvider.getConfig().randomOutgoingPacket) {
          // Shift the packet by one byte and move the tail to a random position
          System.arraycopy(packetBuffer, 0, packetBuffer, 1, packetLength);
          // After the shift the original byte 1 sits at index 2 and is copied to index 0; index 2
          // then stores the low 8 bits of the length minus 2.
          packetBuffer[0] = packetBuffer[2];
          packetBuffer[2] = (byte) ((packetLength - 2) & 255);
          ++packetLength;
          int tailPosition = packetLength - 2;
          // The final two bytes are copied to a random offset from packetLength up to 655, and the
          // length extends to cover them. E.g. 100 bytes: after the shift the length is 101 with
          // the tail at 99-100; an offset of 111 gives length 113, and bytes 101-110 keep earlier
          // buffer contents.
          int newPosition = packetLength + DialerUtils.randomInt() % (656 - packetLength);
          packetBuffer[newPosition] = packetBuffer[tailPosition];
          packetBuffer[newPosition + 1] = packetBuffer[tailPosition + 1];
          packetLength = newPosition + 2;
          // Zeroes the byte at the stored length plus one, e.g. 98 + 1 = 99, which is the first
          // old tail byte.
          packetBuffer[(packetBuffer[2] & 255) + 1] = 0;
        } else if (SIPProvider.getConfig().duplicateOutgoingPacket != 0) {
          int configuredFrames = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
        }
        // When a header is configured, byte 0 becomes a random key; every later byte is XORed with
        // byte 0, so XOR with byte 0 again restores the packet.
        if (SIPProvider.getConfig().useXorRTP != 0) {
          if (rtpHeaderLength > 0) {
            packetBuffer[0] = (byte) ((Math.random() * 255D));
          }
          for (int index2 = 1; index2 < packetLength; index2++) {
            packetBuffer[index2] = (byte) ((packetBuffer[index2] ^ packetBuffer[0]) & 255);
          }
        }
        outPacket.setLength(packetLength);
        sendPacket(socket, outPacket);
        // Each copy is the same packet plus a 2-4 byte trailer that ends in 255, e.g. a length of
        // 3 writes 253, 254, 255.
        if (duplicateCount != 0) {
          for (int index1 = 0; index1 < duplicateCount; index1++) {
            int dupLength = (DialerUtils.randomInt() % 3) + 2;
            byte lastByte = packetBuffer[packetLength - 1];
            // Draws again while the packet's last byte equals 255 - length, the value just below
            // the trailer's first byte, so the ascending run ending in 255 does not extend into
            // the packet.
            while ((255 - dupLength) == (lastByte & 255)) {
              dupLength = (DialerUtils.randomInt() % 3) + 2;
            }
            outPacket.setLength(packetLength + dupLength);
            int dupIndex = dupLength - 1;
            int dupValue = 0;
            while (dupIndex >= 0) {
              packetBuffer[packetLength + dupIndex] = (byte) ((255 - dupValue) & 255);
              dupIndex--;
              dupValue++;
            }
            sendPacket(socket, outPacket);
          }
        }
        // Now and then sends an extra packet of random bytes, sized sendDummyBigFrame plus up to
        // 199 more; dummyPacket switches to the new array.
        if (SIPProvider.getConfig().sendDummyBigFrame != 0 && DialerUtils.randomInt() % 10 < 2) {
          int bigSize = SIPProvider.getConfig().sendDummyBigFrame + DialerUtils.randomInt() % 200;
          ByteArray bigArray = new ByteArray(bigSize);
          int bigIndex = 0;
          while (bigIndex < bigSize) {
            bigArray.appendByte(DialerUtils.randomInt());
            bigIndex++;
          }
          dummyPacket.setData(bigArray.arr);
          dummyPacket.setLength(bigSize);
          sendPacket(socket, dummyPacket);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Released once the loop ends after running is cleared.
    opus.release();
  }

  /**
   * Monitor that run() parks on while waiting and that prepareSession() notifies to wake it.
   * Although declared after the constructor, it is set before start() runs, since field
   * initializers run before the constructor body.
   */
  public final Object waitLock = new Object();
}
