/*
 * Manages three sound slots, each holding a record's raw bytes, its id, an MMAPI Player, a loop
 * count and a priority, all kept in parallel arrays indexed by slot. loadSound fills a free slot
 * from readRecord and calls createPlayer, which picks a MIME type from the first four bytes,
 * builds the Player and prefetches it after stopping one active player. playSound loads the sound,
 * pre-empts a started sound if one exists, sets loop count and volume, rewinds and starts.
 * releaseSound drops the bytes and closes the Player to free the slot. Exceptions from the media
 * layer are swallowed, so failures show up only as a missing or idle Player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer
   extends TextRenderer
   implements PlayerListener {


   // ======================================================================
   // Data
   // ======================================================================

   private int volume = 60;
   /**
    * Pairs of (value, mask). A header matches pair n when its first four bytes ANDed with the mask
    * equal the value, and n indexes mimeTypes. Every mask here is -1, so all 32 bits must match.
    * There are seven pairs for eight types, so the last type is reached only as the fallback.
    */
   private int[] formatSignatures = new int[] {
         589381965, -1,
         1297377380, -1,
         1380533830, -1,
         1667327590, -1,
         1332176723, -1,
         1447118704, -1,
         1296911684, -1
      };
   private String[] mimeTypes = new String[] {
         "audio/amr",
         "audio/midi",
         "audio/x-wav",
         "audio/x-caf",
         "application/ogg",
         "audio/x-vag",
         "application/vnd.smaf",
         "audio/mpeg"
      };
   /**
    * A slot counts as free only when both soundData and players are null; indexes run 0 to 2.
    */
   private byte[][] soundData = new byte[3][];
   /**
    * An id stays here after release, which is why loadSound also checks for data or a player
    * before reusing a slot.
    */
   public int[] soundIds = new int[3];
   public Player[] players = new Player[3];
   private int[] loopCounts = new int[3];
   /**
    * playSound stores 0 here. The lowest value marks the slot to stop when room is needed.
    */
   private int[] priorities = new int[3];


   // ======================================================================
   // Methods
   // ======================================================================

   public void playerUpdate(Player aPlayer, String aEvent, Object aEventData) {
      // Prints the same text for every player event, end of media included; no slot state changes
      // here.
      System.out.println("tessssss Sound");
   }

   public void onStop(int soundId) {

   }

   /**
    * PREFETCHED and STARTED are the states in which a player holds its media resources.
    */
   private static boolean isActiveState(int state) {
      return (state == Player.PREFETCHED || state == Player.STARTED);
   }

   private void createPlayer(int slot) {

      if (players[slot] != null) {
         return;
      }
      if (soundData[slot] == null) {
         return;
      }

      // Packs the first four bytes, first byte highest. The data must be at least four bytes long,
      // because this line runs outside the try.
      int signature = ((soundData[slot][0] & 255) << 24) | ((soundData[slot][1] & 255) << 16) | ((soundData[slot][2] & 255) << 8) | soundData[slot][3];
      int format = -1;

      // There is no break, so a later matching pair would override an earlier one. i >> 1 turns
      // the pair offset into a MIME index: i = 4 gives format 2.
      for (int i = 0; i < formatSignatures.length; i += 2) {
         if ((signature & formatSignatures[i + 1]) == formatSignatures[i]) {
            format = i >> 1;
         }
      }
      if (format == -1) {
         format = mimeTypes.length - 1;
      }

      ByteArrayInputStream stream = new ByteArrayInputStream(soundData[slot]);
      try {
         // If any step below throws, players[slot] may stay set but unprefetched, and later calls
         // will reuse it as it is.
         players[slot] = Manager.createPlayer(stream, mimeTypes[format]);
         players[slot].addPlayerListener(this);
         // Before the new player is prefetched, the lowest-priority active one is stopped.
         if (!isActiveState(players[slot].getState())) {
            boolean allowPrefetch;
            int playerCount = 0;
            int lowestSlot = -1;
            int minPriority = Integer.MAX_VALUE;
            // minPriority starts at MAX_VALUE, so any active slot whose priority is below that
            // becomes a candidate. The strict > keeps the lowest slot on ties: with three active
            // slots all at priority 0, slot 0 is stopped.
            for (int i = 0; i < 3; i++) {
               if (players[i] != null && isActiveState(players[i].getState())) {
                  playerCount++;
                  if (minPriority > priorities[i]) {
                     lowestSlot = i;
                     minPriority = priorities[i];
                  }
               }
            }

            if (playerCount > 0) {
               // lowestSlot stays -1 only when every active player has priority MAX_VALUE; the new
               // player is then left unprefetched.
               if (lowestSlot == -1) {
                  allowPrefetch = false;
               } else {
                  stopSound(lowestSlot);
                  allowPrefetch = true;
               }
            } else {
               allowPrefetch = true;
            }

            if (allowPrefetch) {
               players[slot].prefetch();
            }
         }
      } catch (Exception ignore) {
      }
   }

   /**
    * Returns the slot index (0 to 2) that players and stopSound take, not the id. It returns -1
    * for a negative id, for no free slot, or when readRecord yields null for every free slot.
    */
   public final int loadSound(int soundId) {


      if (soundId < 0) {
         return -1;
      } else {

         // Check if someone is already working with this sound + load the sound if it's not done yet
         int slot = -1;
         for (int i = 0; i < 3; i++) {
            // Reuse happens only if the slot still holds data or a player.
            if (soundIds[i] == soundId && (soundData[i] != null || players[i] != null)) {
               slot = i;
               break;
            }
         }
         if (slot != -1) {
            return slot;
         }

         // When readRecord yields null, the slot stays free and the loop reads again for the next
         // free slot.
         for (int i = 0; i < 3; i++) {
            if (soundData[i] == null && players[i] == null) {
               soundData[i] = readRecord(soundId);
               if (soundData[i] != null) {
                  soundIds[i] = soundId;
                  createPlayer(i);
                  return i;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Frees every slot that matches, not just the first. A slot that has a player but no data is
    * skipped.
    */
   public void releaseSound(int soundId) {

      for (int i = 0; i < 3; i++) {
         if (soundData[i] != null && soundIds[i] == soundId) {
            // The raw bytes and the player are both dropped, which frees the slot.
            soundData[i] = null;
            if (players[i] != null) {
               players[i].close();
               players[i] = null;
            }
         }
      }
   }

   /**
    * Returns false only for a negative id or when a started sound cannot be pre-empted. A load
    * that finds no slot still returns true.
    */
   public final boolean playSound(int soundId, int priority, int loopCount) {
      if (soundId < 0) {
         return false;
      } else {

         int playingCount = 0;
         // Starting at 1 means only a started player whose priority is 0 or less can be
         // pre-empted. This method stores 0, so any sound it started qualifies; ties keep the
         // lowest slot.
         int minPriority = 1;
         int minPrioSlot = -1;
         for (int i = 0; i < 3; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
               playingCount++;
               if (minPriority > priorities[i]) {
                  minPrioSlot = i;
                  minPriority = priorities[i];
               }
            }
         }
         int slot;
         // The load comes before the stop, so if the requested sound is the one playing, its own
         // slot is stopped and then restarted below.
         if ((slot = loadSound(soundId)) != -1) {
            if (playingCount > 0) {
               if (minPrioSlot != -1) {
                  stopSound(minPrioSlot);
               } else {
                  return false;
               }
            }
            // Does nothing when the slot already has a player; otherwise it builds one, which may
            // stop another active slot.
            createPlayer(slot);
            priorities[slot] = 0;
            loopCounts[slot] = loopCount;

            try {
               // MMAPI rejects a loop count of 0, so 0 becomes -1, which loops without end. A
               // value of 3 plays the sound three times.
               loopCounts[slot] = (loopCounts[slot] == 0) ? -1 : loopCounts[slot];
               // The stop must come first, because MMAPI's setLoopCount throws
               // IllegalStateException on a started player.
               if (players[slot] != null && players[slot].getState() == Player.STARTED) {
                  players[slot].stop();
               }
               if (players[slot] != null) {
                  players[slot].setLoopCount(loopCounts[slot]);
               }

               if (players[slot] != null) {
                  try {
                     // VolumeControl levels run from 0 to 100; every sound starts at the stored
                     // volume, 60.
                     VolumeControl vc = (VolumeControl) players[slot].getControl("VolumeControl");
                     if (vc != null) {
                        vc.setLevel(volume);
                     }
                  } catch (Exception ignore) {
                  }
               }

               if (players[slot] != null) {
                  try {
                     // This has its own try, so a player that cannot seek still reaches start()
                     // below.
                     players[slot].setMediaTime(0);
                  } catch (Exception ignore) {
                  }
               }
               if (players[slot] != null) {
                  players[slot].start();
               }
            } catch (Exception ignore) {
            }
         }

         return true;

      }
   }

   /**
    * Takes a slot index, not a sound id, and does no bounds check, so it must be 0 to 2. Errors
    * from stop() are swallowed.
    */
   public final void stopSound(int slot) {
      if (players[slot] != null) {
         try {
            loopCounts[slot] = 0;
            players[slot].stop();
         } catch (Exception ignore) {
         }
      }
   }
}
