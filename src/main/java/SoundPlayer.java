/*
 * Keeps a growable table of Media API players built from a compact sound record and plays one at a
 * time through a polling thread that the constructor starts. Callers post a request with
 * requestPlay, and the thread, waking about every 200 ms, stops the current sound and starts the
 * requested one. In loop mode it requests the same sound again once its stored duration has
 * passed. All state is static and shared between callers and that thread; pause, resume and
 * setEnabled gate the polling.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable
{

    private static Player[] players;
    private static int currentIndex;
    /**
     * -1 means loop and 1 means play once; it outlives the consumed pendingIndex so the thread
     * still knows whether to restart the sound.
     */
    private static int pendingMode;
    private static int pendingIndex;
    private static boolean enabled = true;
    /**
     * Length in milliseconds for each slot, parallel to players and grown with it; compared with
     * time since lastStartTime to time loop restarts.
     */
    private static int[] durations;
    private static long lastStartTime;
    private static boolean paused;
    /**
     * Milliseconds waited after start before lastStartTime is recorded, so loop timing counts from
     * 150 ms after the start call.
     */
    private final static int MAX_SAMPLE_LENGTH = 150;
    private static boolean running = true;
    public static SoundPlayer instance = null;

    public SoundPlayer()
    {
        instance = this;
        players = new Player[16];
        durations = new int[16];
        paused = false;
        currentIndex = -1;
        pendingIndex = -1;
        lastStartTime = 0;
        new Thread(this).start();
    }

    /**
     * Reads a type byte (0 wav, 1 midi, 3 amr), an int duration, a boolean internal flag, then
     * either a skipped short and a UTF resource name, or raw audio filling the rest. Subtracting 6
     * removes the 1+4+1 header bytes from maxlength, so a 1006-byte record gives 1000 audio bytes.
     * Returns the slot, or -1 for an unknown type, which leaves the slot null but its duration
     * written.
     */
    public final Integer loadPlayer(InputStream is, int maxlength) throws IOException, MediaException
    {
        DataInputStream dis = new DataInputStream(is);

        byte soundType;
        soundType = dis.readByte();

        int index;
        for (index = 0; index < players.length; index++)
        {
            if (players[index] == null)
            {
                break;
            }
        }

        // With every slot full the loop ends with index equal to the old length, which after
        // growing by 5 is the first new slot; 16 full slots put the sound in slot 16.
        if (index == players.length)
        {
            Player[] newPlayers = new Player[players.length + 5];
            int[] newDurations = new int[players.length + 5];

            for (int i = players.length; i < newPlayers.length; i++)
            {
                newPlayers[i] = null;
            }
            for (int i = 0; i < players.length; i++)
            {
                newPlayers[i] = players[i];
                newDurations[i] = durations[i];
            }
            players = newPlayers;
            durations = newDurations;
        }

        InputStream stream = null;

        durations[index] = (dis.readInt());

        boolean internal;
        internal = dis.readBoolean();

        maxlength -= 6;
        if (internal)
        {
            // the short field is read and skipped
            dis.readShort();
            String name;
            name = dis.readUTF();
            stream = getClass().getResourceAsStream(name);
        }
        else
        {
            byte[] tmp = new byte[maxlength];
            dis.readFully(tmp, 0, maxlength);
            stream = new ByteArrayInputStream(tmp);
        }

        if (soundType == 1)
            players[index] = Manager.createPlayer(stream, "audio/midi");
        else if (soundType == 3)
            players[index] = Manager.createPlayer(stream, "audio/amr");
        else if (soundType == 0)
            players[index] = Manager.createPlayer(stream, "audio/x-wav");
        else
        {
            return (new Integer(-1));
        }
        // Realizing and prefetching at load time leaves the polling thread only start to call.
        players[index].realize();
        players[index].prefetch();

        return new Integer(index);
    }

    /**
     * A nulled slot is found free and reused by the next loadPlayer.
     */
    public static void closePlayer(int index)
    {
        players[index].close();
        players[index] = null;
    }

    /**
     * Locks the class, as the hand-off in updatePlayback does, so index and mode are taken
     * together.
     */
    public static synchronized void requestPlay(int index, boolean autoloop)
    {
        pendingIndex = index;
        if (autoloop)
            pendingMode = -1;
        else
            pendingMode = 1;
    }

    private void updatePlayback()
    {
        if (enabled && !paused)
        {
            if (pendingIndex != -1)
            {
                if (currentIndex != -1)
                {
                    if ((players[currentIndex] != null))
                    {
                        try
                        {
                            players[currentIndex].stop();
                        }
                        catch (Exception ex)
                        {
                            // the requested sound starts all the same
                        }

                    }
                }
                try
                {
                    // Taking and clearing the request under the class lock means a requestPlay
                    // racing with it is either consumed now or left for the next poll.
                    synchronized (SoundPlayer.class)
                    {
                        currentIndex = pendingIndex;
                        pendingIndex = -1;
                    }
                    try
                    {
                        players[currentIndex].start();
                        Thread.sleep(MAX_SAMPLE_LENGTH);
                        lastStartTime = System.currentTimeMillis();
                    }
                    catch (Exception ex)
                    {
                    }

                }
                catch (Exception ex)
                {
                }

            }
            else
            {
                if ((currentIndex != -1) && (pendingMode == -1))
                {
                    // With a 2000 ms duration recorded at t=10150, the first poll at or after
                    // t=12150 re-requests the sound, and the following poll restarts it.
                    if ((System.currentTimeMillis() - lastStartTime) >= durations[currentIndex])
                    {
                        requestPlay(currentIndex, true);
                    }
                }
            }
        }
        else
        {
            // While disabled or paused, requests are dropped rather than kept.
            pendingIndex = -1;
        }
    }

    /**
     * currentIndex is cleared only when stop succeeds; the pending request is cleared either way.
     */
    public static void stopPlayback()
    {
        if (currentIndex != -1)
        {
            try
            {
                players[currentIndex].stop();
                currentIndex = -1;
            }
            catch (Exception ex)
            {
            }
        }
        pendingIndex = -1;
    }

    public static void pause()
    {
        paused = true;
        if (currentIndex != -1)
        {
            if (players[currentIndex].getState() == Player.STARTED)
            {
                try
                {
                    players[currentIndex].stop();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    public static void resume()
    {
        paused = false;
        if (currentIndex != -1)
        {
            // Backdating makes elapsed time the duration minus 30 ms, so a looping sound restarts
            // on the first poll at least 30 ms after resume instead of after a full duration.
            lastStartTime = System.currentTimeMillis() - durations[currentIndex] + 30L;
        }
    }

    public static boolean isPlaying()
    {
        // Only the STARTED state counts, so a sound that has ended reports false though
        // currentIndex stays set.
        if ((currentIndex != -1) && (players[currentIndex].getState() == Player.STARTED))
        {
            return true;
        }
        return false;
    }

    public static int getPlayingIndex()
    {
        if ((currentIndex != -1) && (players[currentIndex].getState() == Player.STARTED))
        {
            return currentIndex;
        }
        return -1;
    }

    /**
     * Each pass runs updatePlayback under the lock of the players array, swallowing exceptions so
     * polling continues, then sleeps 200 ms.
     */
    public final void run()
    {
        running = true;
        while (running)
        {
            synchronized (players)
            {
                try
                {
                    updatePlayback();
                }
                catch (Exception ex)
                {
                }
            }
            Thread.yield();

            try
            {
                Thread.sleep(200);
            }
            catch (Exception ex)
            {
            }
        }
    }

    public static void setEnabled(boolean sound)
    {
        enabled = sound;
    }
}
