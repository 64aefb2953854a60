/*
 * Turns per-level record arrays into items in the almanac, then runs each item's behavior script,
 * and stores or removes per-object start values in the GameData maps. A buildMap method sets up
 * the Renderer and passes the level's records to buildSpriteIds. buildSpriteIds calls
 * createSprite, createSpriteSimple or createSpriteDefault for each record. The build method then
 * sets field tables by position and calls runSpriteScript on chosen positions before flushing the
 * screen. All coordination goes through static GameData fields such as currentId, otherId,
 * parentId and currentItem. The create methods and runSpriteScript put back the cursor values they
 * change, but the build methods leave them on the last id. The constructor must run before any
 * create method, because those methods add items through the static almanac field it sets.
 */
package app.cupid;

import app.world.Collection;
import app.world.GameData;
import app.world.IdList;
import app.world.Item;
import app.world.MapSource;
import app.world.Placer;
import app.world.Renderer;
import app.world.ViewTransform;

/**
 * Builds level sprite sets and runs their setup scripts. All state is static and shared through
 * GameData. currentId and otherId work as a cursor that each helper saves before its work and
 * puts back afterwards.
 */
public final class SpriteLoader {
   /**
    * Set by the constructor and held statically, so every static call sees the values from the
    * most recent construction.
    */
   private static CupidCanvas canvas;
   /**
    * createSprite, createSpriteSimple and createSpriteDefault add items through this field, not
    * through CupidCanvas.instance.gameState. Until a SpriteLoader is constructed the field is
    * still null and those methods cannot add anything.
    */
   private static Almanac almanac;
   /**
    * Replaced on each constructor call, so it refers to the latest SpriteLoader built.
    */
   private static SpriteLoader instance = null;

   /**
    * Writing static fields from a constructor means a second loader silently redirects every later
    * static call to its own almanac.
    */
   public SpriteLoader( CupidCanvas canvas, Almanac almanac )  {
      SpriteLoader.canvas = canvas;
      SpriteLoader.almanac = almanac;
      instance = this;
   }

   /**
    * Adds one item of the given type and returns its new id. Type -2 creates nothing and returns
    * -1, and unlisted types also return -1. With initialize set, some types also get field values or
    * a levelEffects start value.
    */
   public static int createSprite( int type, int x, int y, int depth, boolean mirrored, int layer, boolean initialize )  {
      // The caller's otherId is saved first because every listed case writes the new id into that
      // shared field.
      int previous = GameData.otherId;
      // otherId holds the new id while the initialize steps run, and those steps address the
      // item through it.
      GameData.otherId = -1;
      // Each case passes Item.create a class list from shortLists, the type itself, the caller's
      // layer and two fixed numbers per type. In this method every case that can set field values
      // passes intLists[0], and every case that passes null sets none.
      switch( type ) {
         // Type -2 leaves otherId at -1 and reaches the restore below, so the caller's otherId
         // comes back even though nothing is added.
         case -2:
            break;
         case 4:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[23], 4, layer, 264, 302, x, y, depth, (int[])null, mirrored ) );
            break;
         case 6:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[25], 6, layer, 211, 241, x, y, depth, GameData.intLists[0], mirrored ) );
            // With initialize unset the table is skipped; the build methods can still set a table
            // on the item later by its position.
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[7] );
            }
            break;
         case 7:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[26], 7, layer, 245, 178, x, y, depth, GameData.intLists[0], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[8] );
            }
            break;
         case 8:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[27], 8, layer, 227, 221, x, y, depth, GameData.intLists[0], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[9] );
            }
            break;
         case 9:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[28], 9, layer, 62, 257, x, y, depth, (int[])null, mirrored ) );
            break;
         case 10:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[29], 10, layer, 64, 84, x, y, depth, (int[])null, mirrored ) );
            break;
         case 12:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[32], 12, layer, 100, 100, x, y, depth, (int[])null, mirrored ) );
            break;
         case 13:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[33], 13, layer, 210, 121, x, y, depth, GameData.intLists[0], mirrored ) );
            if( initialize ) {
               // levelEffects is stored before the fields are set. A start value of 2880 is the
               // value behaviors 17 to 26 in runSpriteScript test for.
               GameData.levelEffects.put( GameData.otherId, new Integer( 2880 ) );
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[11] );
            }
            break;
         case 17:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[9], 17, layer, 70, 83, x, y, depth, (int[])null, mirrored ) );
            if( initialize ) {
               // A start value of 0 fails the exact 2880 test that behaviors 17, 18, 19 and 21 to
               // 26 apply in runSpriteScript, so those behaviors leave such an item visible on a
               // first run.
               GameData.levelEffects.put( GameData.otherId, new Integer( 0 ) );
            }
            break;
         case 18:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[8], 18, layer, 140, 170, x, y, depth, (int[])null, mirrored ) );
            if( initialize ) {
               GameData.levelEffects.put( GameData.otherId, new Integer( 0 ) );
            }
            break;
         case 19:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[7], 19, layer, 82, 95, x, y, depth, (int[])null, mirrored ) );
            if( initialize ) {
               GameData.levelEffects.put( GameData.otherId, new Integer( 0 ) );
            }
            break;
         // Type 20 stores no levelEffects value even with initialize set, unlike types 17 to 19
         // and 21 to 26 around it.
         case 20:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[38], 20, layer, 100, 95, x, y, depth, (int[])null, mirrored ) );
            break;
         case 21:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[13], 21, layer, 71, 58, x, y, depth, (int[])null, mirrored ) );
            if( initialize ) {
               GameData.levelEffects.put( GameData.otherId, new Integer( 0 ) );
            }
            break;
         case 22:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[11], 22, layer, 62, 98, x, y, depth, (int[])null, mirrored ) );
            if( initialize ) {
               GameData.levelEffects.put( GameData.otherId, new Integer( 0 ) );
            }
            break;
         case 23:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[15], 23, layer, 119, 141, x, y, depth, (int[])null, mirrored ) );
            if( initialize ) {
               GameData.levelEffects.put( GameData.otherId, new Integer( 0 ) );
            }
            break;
         case 24:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[12], 24, layer, 62, 82, x, y, depth, (int[])null, mirrored ) );
            if( initialize ) {
               GameData.levelEffects.put( GameData.otherId, new Integer( 0 ) );
            }
            break;
         case 25:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[14], 25, layer, 73, 58, x, y, depth, (int[])null, mirrored ) );
            if( initialize ) {
               GameData.levelEffects.put( GameData.otherId, new Integer( 0 ) );
            }
            break;
         case 26:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[16], 26, layer, 62, 72, x, y, depth, (int[])null, mirrored ) );
            if( initialize ) {
               GameData.levelEffects.put( GameData.otherId, new Integer( 0 ) );
            }
            break;
         case 34:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[10], 34, layer, 20, 518, x, y, depth, (int[])null, mirrored ) );
            break;
         case 35:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[54], 35, layer, 114, 136, x, y, depth, (int[])null, mirrored ) );
            break;
         case 36:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[56], 36, layer, 65, 144, x, y, depth, (int[])null, mirrored ) );
            break;
         case 37:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[55], 37, layer, 108, 87, x, y, depth, (int[])null, mirrored ) );
            break;
         case 38:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[17], 38, layer, 4, 4, x, y, depth, (int[])null, mirrored ) );
            break;
         case 41:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[3], 41, layer, 461, 269, x, y, depth, GameData.intLists[0], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[0] );
            }
            break;
         case 42:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[4], 42, layer, 209, 113, x, y, depth, GameData.intLists[0], mirrored ) );
            if( initialize ) {
               // Types 42 and 43 follow the same order as type 13: levelEffects gets 2880 first,
               // then the field table is applied.
               GameData.levelEffects.put( GameData.otherId, new Integer( 2880 ) );
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[1] );
            }
            break;
         case 43:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[5], 43, layer, 186, 135, x, y, depth, GameData.intLists[0], mirrored ) );
            if( initialize ) {
               GameData.levelEffects.put( GameData.otherId, new Integer( 2880 ) );
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[2] );
            }
            break;
         case 45:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[18], 45, layer, 50, 50, x, y, depth, (int[])null, mirrored ) );
            break;
         case 47:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[44], 47, layer, 28, 28, x, y, depth, (int[])null, mirrored ) );
            break;
         case 48:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[45], 48, layer, 46, 46, x, y, depth, (int[])null, mirrored ) );
            break;
         case 49:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[46], 49, layer, 69, 69, x, y, depth, (int[])null, mirrored ) );
            break;
         case 50:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[47], 50, layer, 38, 38, x, y, depth, (int[])null, mirrored ) );
            break;
         case 51:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[48], 51, layer, 63, 63, x, y, depth, (int[])null, mirrored ) );
            break;
         case 52:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[49], 52, layer, 94, 94, x, y, depth, (int[])null, mirrored ) );
            break;
         case 53:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[50], 53, layer, 57, 57, x, y, depth, (int[])null, mirrored ) );
            break;
         case 54:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[51], 54, layer, 94, 94, x, y, depth, (int[])null, mirrored ) );
            break;
         case 55:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[52], 55, layer, 142, 142, x, y, depth, (int[])null, mirrored ) );
            break;
         case 60:
            // Types 60 and 61 pass the same two numbers and differ only in their class list and
            // type value.
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[0], 60, layer, 41, 18, x, y, depth, (int[])null, mirrored ) );
            break;
         case 61:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[1], 61, layer, 41, 18, x, y, depth, (int[])null, mirrored ) );
            break;
         case 62:
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[2], 62, layer, 405, 18, x, y, depth, (int[])null, mirrored ) );
            break;
         case 63:
            // These are the same class list and numbers that behavior 1 in runSpriteScript uses
            // for its marker, which instead fixes layer 4, depth Integer.MAX_VALUE and no
            // mirroring.
            GameData.otherId = almanac.addItem( Item.create( GameData.shortLists[53], 63, layer, 400, 112, x, y, depth, (int[])null, mirrored ) );
            break;
         default:
            // This early return skips the restore, so for an unlisted type the caller's otherId is
            // left at -1 rather than its saved value.
            return -1;
      }

      // Puts back the caller's otherId before returning the new id.
      int created = GameData.otherId;
      GameData.otherId = previous;
      return created;
   }

   /**
    * Works like createSprite for types built with Item.createSimple, which takes no type or layer
    * argument. Every listed type gets a record type list and, with initialize set, field values.
    */
   public static int createSpriteSimple( int type, int x, int y, int depth, boolean mirrored, boolean initialize )  {
      // Uses the same save, preset to -1 and restore steps as createSprite. Its default branch
      // also returns before the restore, leaving otherId at -1.
      int previous = GameData.otherId;
      GameData.otherId = -1;
      switch( type ) {
         case -2:
            break;
         case 3:
            // Item.createSimple receives the class list, two fixed numbers, the position and
            // depth, an int list and the mirror flag; the type number itself is not passed.
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[22], 232, 33, x, y, depth, GameData.intLists[0], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[6] );
            }
            break;
         case 11:
            // Behavior 15 in runSpriteScript builds its child through this case with initialize
            // set, so that child always receives intTables[10].
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[30], 50, 50, x, y, depth, GameData.intLists[1], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[10] );
            }
            break;
         case 14:
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[34], 598, 290, x, y, depth, GameData.intLists[4], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[12] );
            }
            break;
         case 16:
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[37], 114, 136, x, y, depth, GameData.intLists[1], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[13] );
            }
            break;
         case 27:
            // Types 27 and 28 pass identical numbers and intLists[6], and so do types 29 and 30.
            // Within each pair only the class list and the field table differ.
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[39], 192, 50, x, y, depth, GameData.intLists[6], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[14] );
            }
            break;
         case 28:
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[40], 192, 50, x, y, depth, GameData.intLists[6], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[15] );
            }
            break;
         case 29:
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[41], 106, 49, x, y, depth, GameData.intLists[6], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[16] );
            }
            break;
         case 30:
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[42], 106, 49, x, y, depth, GameData.intLists[6], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[17] );
            }
            break;
         case 39:
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[20], 119, 141, x, y, depth, GameData.intLists[1], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[5] );
            }
            break;
         case 40:
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[19], 140, 170, x, y, depth, GameData.intLists[1], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[4] );
            }
            break;
         case 46:
            // Type 46 shares the numbers 192 and 50 with types 27 and 28 but passes intLists[0]
            // instead of intLists[6].
            GameData.otherId = almanac.addItem( Item.createSimple( GameData.shortLists[6], 192, 50, x, y, depth, GameData.intLists[0], mirrored ) );
            if( initialize ) {
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[3] );
            }
            break;
         default:
            return -1;
      }

      int created = GameData.otherId;
      GameData.otherId = previous;
      return created;
   }

   /**
    * Builds level 4. It loads map 4 and creates the sprites in definition order. Field tables are
    * then set by position before any script runs, so scripts see the final fields. Positions
    * follow the record order in levelData[4], so reordering records changes which sprite gets
    * which field table.
    */
   public static final void buildMapFour()  {
      // Fields and scripts go through this almanac, while the items were added through the static
      // almanac field. The steps below act on the newly built items only when both refer to the
      // same object.
      Almanac almanac = CupidCanvas.instance.gameState;
      almanac.setSource( MapSource.loadMap( 4 ) );
      Renderer.setSize( 800, 480 );
      Renderer.setBackground( -1 );
      Renderer.bindAlmanac( almanac );
      Renderer.applyLayers( almanac );
      // ids come back in record order, and the position switches below depend on that order.
      int[] ids = buildSpriteIds( GameData.levelData[4] );

      int index;
      for( index = 0; index < ids.length; ++index ) {
         // After each loop, currentId and otherId are left at the last id.
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
         // Positions 1 and 12 to 15 get tables 13 to 17. These are the tables createSpriteSimple
         // applies for types 16, 27, 28, 29 and 30 when initialize is set.
         switch( index ) {
            case 1:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[13] );
               break;
            case 12:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[14] );
               break;
            case 13:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[15] );
               break;
            case 14:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[16] );
               break;
            case 15:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[17] );
         }
      }

      for( index = 0; index < ids.length; ++index ) {
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
         // index >= 0 always holds here, so the test only limits scripts to the first 16
         // positions. Any later ids are built and given no script.
         if( index >= 0 && index <= 15 ) {
            runSpriteScript( GameData.otherId );
         }
      }

      // Sound 7 starts only after all scripts have run. buildMapTwo starts sound 6 with the same
      // other arguments, while the remaining build methods start none.
      Renderer.playSound( 7, Integer.MAX_VALUE, 1, true );
      // Each build method ends with this flush, once every item and script step is done.
      CupidCanvas.instance.flushScreen();
   }

   /**
    * Runs the enabled behaviors of one sprite. A behavior runs only when bit 4 of its flagTable
    * entry is set. On return, currentId, otherId and currentList hold their entry values
    * again. currentItem is not restored, so it is left on whatever item the last behavior
    * pointed it at.
    */
   public static final void runSpriteScript( int spriteId )  {
      Almanac almanac = CupidCanvas.instance.gameState;
      // The shared cursor state is saved here and restored at the end
      int savedId = GameData.currentId;
      int savedOther = GameData.otherId;
      IdList savedList = GameData.currentList;
      GameData.currentId = spriteId;
      Item item = almanac.getItem( spriteId );
      // Guards the markDirty call below so that it runs at most once per call.
      boolean marked = false;

      // Slots run from the last class to the first, so a later-listed behavior acts before an
      // earlier one on the same sprite.
      for( int slot = item.classes.length - 1; slot >= 0; --slot ) {
         short behavior = item.classes[slot];
         // The mask is the value 4 alone, so other flag bits do not decide whether a behavior
         // runs.
         if( ( Almanac.flagTable[behavior] & 4 ) != 0 ) {
            // currentItem is reset to this sprite before every enabled behavior, because an
            // earlier behavior may have pointed it at a child item.
            GameData.currentItem = item;
            // These locals are shared by all cases; each case assigns only the ones it uses.
            int markerId;
            IdList list;
            int position;
            int childId;
            int ownerId;
            int textValue;
            int createdId;
            int outerId;
            int outerParent;
            int outerOther;
            Collection effects;
            Collection texts;
            Collection pickups;
            // An enabled behavior number with no case here falls out of the switch and does
            // nothing.
            switch( behavior ) {
               case 1:
                  // The marker is placed at the Placer origin with depth Integer.MAX_VALUE, not
                  // mirrored.
                  markerId = almanac.addItem( Item.create( GameData.shortLists[53], 63, 4, 400, 112, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, (int[])null, false ) );
                  // The child's script runs before the slot is scheduled. The recursive call
                  // restores currentId, so the schedule still targets this sprite and not the
                  // marker.
                  runSpriteScript( markerId );
                  Scheduler.spawnDay( GameData.currentId );
                  break;
               case 4:
                  // Timer 12 is keyed to this sprite's stamp. currentItem is still this sprite
                  // because the loop reset it just above.
                  Renderer.startTimer( 12, GameData.currentId, GameData.currentItem.stamp, 1660, true );
                  break;
               case 5:
                  list = Almanac.groups[32];
                  // The group's depth counter is raised for the walk and lowered after it. The
                  // clamp only matters for a negative start: -1 goes to 0, back to -1, and is then
                  // clamped to 0.
                  Almanac.groupDepth[32]++;

                  for( position = 0; position < list.count; ++position ) {
                     // Entries below list.count can be -1 and are skipped.
                     if( list.ids[position] != -1 ) {
                        GameData.otherId = list.ids[position];
                        // Each group 32 member's levelMisc is overwritten with 2880. otherId is
                        // left on the last member until the restore at the end of this method.
                        GameData.levelMisc.put( GameData.otherId, new Integer( 2880 ) );
                     }
                  }

                  Almanac.groupDepth[32]--;
                  if( Almanac.groupDepth[32] < 0 ) {
                     Almanac.groupDepth[32] = 0;
                  }

                  GameData.currentItem = almanac.getItem( GameData.currentId );
                  // Timer 0 uses 500 and false here, where behaviors 4, 15 and 46 pass true.
                  Renderer.startTimer( 0, GameData.currentId, GameData.currentItem.stamp, 500, false );
                  break;
               case 11:
                  // Behaviors 11, 15, 16, 39, 40 and 46 all apply intLists[9] to the sprite's
                  // level layer before their own step.
                  almanac.getLevelLayer( GameData.currentId ).setColor( GameData.intLists[9] );
                  Scheduler.stopAll( GameData.currentId );
                  break;
               case 15:
                  // The child is built at the Placer origin with depth Integer.MAX_VALUE, not
                  // mirrored, and with initialize set.
                  childId = createSpriteSimple( 11, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true );
                  runSpriteScript( childId );
                  // The recursive call leaves currentItem on the child, so it is fetched again
                  // for this sprite before the timer starts.
                  GameData.currentItem = almanac.getItem( GameData.currentId );
                  Renderer.startTimer( 1, GameData.currentId, GameData.currentItem.stamp, 1000, true );
                  ownerId = GameData.currentId;
                  // The cast needs an Integer entry; kind 15 defaults store -2880. A missing entry
                  // makes intValue throw NullPointerException, and a Collection entry, as kinds 16
                  // and 40 store, throws ClassCastException.
                  textValue = ( (Integer)GameData.levelText.get( GameData.currentId ) ).intValue();
                  // Resetting to 0 after reading means a second run with no change in between sees
                  // 0 and dispatches no event.
                  GameData.levelText.put( GameData.currentId, new Integer( 0 ) );
                  if( textValue != 0 ) {
                     CupidCanvas.instance.dispatchStateEvent( 2, ownerId );
                  }

                  list = Almanac.groups[27];
                  // Same raise, walk and clamped lower steps as behavior 5, here recoloring every
                  // group 27 member with intLists[9].
                  Almanac.groupDepth[27]++;

                  for( position = 0; position < list.count; ++position ) {
                     if( list.ids[position] != -1 ) {
                        GameData.otherId = list.ids[position];
                        almanac.getLevelLayer( GameData.otherId ).setColor( GameData.intLists[9] );
                     }
                  }

                  Almanac.groupDepth[27]--;
                  if( Almanac.groupDepth[27] < 0 ) {
                     Almanac.groupDepth[27] = 0;
                  }

                  // Set last, after the group walk has finished.
                  GameData.globalVars[4] = 2880;
                  break;
               case 16:
                  almanac.getLevelLayer( GameData.currentId ).setColor( GameData.intLists[9] );
                  // The x is 1152000 - 2880 * width / 5760, computed in long so the product
                  // cannot overflow int before the division. With width 11520 the x is 1152000
                  // - 5760 = 1146240. With width 1 the truncating division gives 0, so the x
                  // stays 1152000.
                  Renderer.setX( GameData.currentItem, (int)( 1152000L - 2880L * Placer.getWidth( almanac, GameData.currentId ) / 5760L ) );
                  // First spawn: the class list and numbers of createSprite type 35 on layer 4. It
                  // is tracked in the parent's levelEffects collection, given depth 28800, which
                  // is 10 record units of 2880, and placed at the parent's position.
                  createdId = almanac.addItem( Item.create( GameData.shortLists[54], 35, 4, 114, 136, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, (int[])null, false ) );
                  // All three spawned items are set up the same way. The outer cursor is saved,
                  // parentId holds the parent id, and currentId and otherId hold the new id.
                  // All three values are restored before the next spawn.
                  outerId = GameData.currentId;
                  outerParent = GameData.parentId;
                  outerOther = GameData.otherId;
                  GameData.parentId = GameData.currentId;
                  GameData.currentId = createdId;
                  GameData.otherId = createdId;
                  // The parent's levelEffects entry must be a Collection here, which the kind 16
                  // default provides. A non-empty collection is replaced in the map by its clone.
                  // add then acts on whichever collection the map holds at that point.
                  effects = (Collection)GameData.levelEffects.get( GameData.parentId );
                  if( effects.count > 0 ) {
                     GameData.levelEffects.put( GameData.parentId, effects.clone() );
                     effects = (Collection)GameData.levelEffects.get( GameData.parentId );
                  }

                  effects.add( GameData.currentId );
                  GameData.currentItem = almanac.getItem( GameData.currentId );
                  Renderer.setDepth( almanac, GameData.currentItem, 28800 );
                  Renderer.place( GameData.currentItem, Placer.getX( almanac, GameData.parentId ), Placer.getY( almanac, GameData.parentId ) );
                  GameData.currentId = outerId;
                  GameData.parentId = outerParent;
                  GameData.otherId = outerOther;
                  // Second spawn: the class list and numbers of createSprite type 37 on layer 4.
                  // It is tracked in levelText, given depth 31680 (11 units), and placed at the
                  // parent's x with y minus 158400 (55 units).
                  createdId = almanac.addItem( Item.create( GameData.shortLists[55], 37, 4, 108, 87, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, (int[])null, false ) );
                  outerId = GameData.currentId;
                  outerParent = GameData.parentId;
                  outerOther = GameData.otherId;
                  GameData.parentId = GameData.currentId;
                  GameData.currentId = createdId;
                  GameData.otherId = createdId;
                  // Here levelText must hold a Collection, while behavior 15 casts the same map's
                  // entry to Integer. An Integer entry makes this cast throw ClassCastException.
                  texts = (Collection)GameData.levelText.get( GameData.parentId );
                  if( texts.count > 0 ) {
                     GameData.levelText.put( GameData.parentId, texts.clone() );
                     texts = (Collection)GameData.levelText.get( GameData.parentId );
                  }

                  texts.add( GameData.currentId );
                  GameData.currentItem = almanac.getItem( GameData.currentId );
                  Renderer.setDepth( almanac, GameData.currentItem, 31680 );
                  // The subtraction is done in long and only then narrowed to int.
                  Renderer.place( GameData.currentItem, Placer.getX( almanac, GameData.parentId ), (int)( Placer.getY( almanac, GameData.parentId ) - 158400L ) );
                  GameData.currentId = outerId;
                  GameData.parentId = outerParent;
                  GameData.otherId = outerOther;
                  // Third spawn: the class list and numbers of createSprite type 36, but on layer
                  // 7. It is tracked in levelPickups, hidden, given depth 25920 (9 units), and
                  // placed 72000 right of the parent's x and 43200 below its y in value (25 and 15
                  // units).
                  createdId = almanac.addItem( Item.create( GameData.shortLists[56], 36, 7, 65, 144, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, (int[])null, false ) );
                  outerId = GameData.currentId;
                  outerParent = GameData.parentId;
                  outerOther = GameData.otherId;
                  GameData.parentId = GameData.currentId;
                  GameData.currentId = createdId;
                  GameData.otherId = createdId;
                  pickups = (Collection)GameData.levelPickups.get( GameData.parentId );
                  if( pickups.count > 0 ) {
                     GameData.levelPickups.put( GameData.parentId, pickups.clone() );
                     pickups = (Collection)GameData.levelPickups.get( GameData.parentId );
                  }

                  pickups.add( GameData.currentId );
                  GameData.currentItem = almanac.getItem( GameData.currentId );
                  Renderer.setVisible( GameData.currentItem, false );
                  Renderer.setDepth( almanac, GameData.currentItem, 25920 );
                  Renderer.place( GameData.currentItem, (int)( Placer.getX( almanac, GameData.parentId ) + 72000L ), (int)( Placer.getY( almanac, GameData.parentId ) - 43200L ) );
                  GameData.currentId = outerId;
                  GameData.parentId = outerParent;
                  GameData.otherId = outerOther;
                  break;
               case 17:
                  // The stored Integer is widened and compared with 2880L, so only exactly 2880
                  // hides the sprite. A missing entry throws NullPointerException, and a
                  // Collection entry throws ClassCastException.
                  if( ( (Integer)GameData.levelEffects.get( GameData.currentId ) ).intValue() == 2880L ) {
                     GameData.currentItem = almanac.getItem( GameData.currentId );
                     Renderer.setVisible( GameData.currentItem, false );
                  }
                  break;
               case 18:
                  // Same exact 2880 test as behavior 17.
                  if( ( (Integer)GameData.levelEffects.get( GameData.currentId ) ).intValue() == 2880L ) {
                     GameData.currentItem = almanac.getItem( GameData.currentId );
                     Renderer.setVisible( GameData.currentItem, false );
                  }
                  break;
               case 19:
                  if( ( (Integer)GameData.levelEffects.get( GameData.currentId ) ).intValue() == 2880L ) {
                     GameData.currentItem = almanac.getItem( GameData.currentId );
                     Renderer.setVisible( GameData.currentItem, false );
                  }
                  break;
               case 20:
                  // currentItem still refers to this sprite here, from the top of the loop. The
                  // sprite's current Y is stored in levelMisc before the sprite is hidden.
                  Renderer.setDepth( almanac, GameData.currentItem, 43200 );
                  GameData.levelMisc.put( GameData.currentId, new Integer( Placer.getY( almanac, GameData.currentId ) ) );
                  // Unlike behaviors 17 to 19 and 21 to 26, this hide has no levelEffects test.
                  GameData.currentItem = almanac.getItem( GameData.currentId );
                  Renderer.setVisible( GameData.currentItem, false );
                  break;
               case 21:
                  if( ( (Integer)GameData.levelEffects.get( GameData.currentId ) ).intValue() == 2880L ) {
                     GameData.currentItem = almanac.getItem( GameData.currentId );
                     Renderer.setVisible( GameData.currentItem, false );
                  }
                  break;
               case 22:
                  if( ( (Integer)GameData.levelEffects.get( GameData.currentId ) ).intValue() == 2880L ) {
                     GameData.currentItem = almanac.getItem( GameData.currentId );
                     Renderer.setVisible( GameData.currentItem, false );
                  }
                  break;
               case 23:
                  if( ( (Integer)GameData.levelEffects.get( GameData.currentId ) ).intValue() == 2880L ) {
                     GameData.currentItem = almanac.getItem( GameData.currentId );
                     Renderer.setVisible( GameData.currentItem, false );
                  }
                  break;
               case 24:
                  if( ( (Integer)GameData.levelEffects.get( GameData.currentId ) ).intValue() == 2880L ) {
                     GameData.currentItem = almanac.getItem( GameData.currentId );
                     Renderer.setVisible( GameData.currentItem, false );
                  }
                  break;
               case 25:
                  if( ( (Integer)GameData.levelEffects.get( GameData.currentId ) ).intValue() == 2880L ) {
                     GameData.currentItem = almanac.getItem( GameData.currentId );
                     Renderer.setVisible( GameData.currentItem, false );
                  }
                  break;
               case 26:
                  if( ( (Integer)GameData.levelEffects.get( GameData.currentId ) ).intValue() == 2880L ) {
                     GameData.currentItem = almanac.getItem( GameData.currentId );
                     Renderer.setVisible( GameData.currentItem, false );
                  }
                  break;
               case 28:
                  // persistentVars[0] is shown only when globalVars[2] is exactly 2880. Any other
                  // value shows persistentVars[1].
                  if( GameData.globalVars[2] == 2880L ) {
                     // Label slot 0 gets the decimal text of the converted value.
                     almanac.getLevelLayer( GameData.currentId ).setLabel( 0, Integer.toString( ViewTransform.toWhole( (long)GameData.persistentVars[0] ) ) );
                  } else {
                     almanac.getLevelLayer( GameData.currentId ).setLabel( 0, Integer.toString( ViewTransform.toWhole( (long)GameData.persistentVars[1] ) ) );
                  }
                  break;
               case 32:
                  list = Almanac.groups[5];
                  Almanac.groupDepth[5]++;

                  for( position = 0; position < list.count; ++position ) {
                     if( list.ids[position] != -1 ) {
                        GameData.otherId = list.ids[position];
                        // Each run adds 2880 to every group 5 member's levelMarkers, so two runs
                        // add 5760. Kinds 5, 15, 20, 31, 32, 40 and 62 start that value at 0 and
                        // kind 39 at 57600; a member with no entry makes the unboxing throw.
                        GameData.levelMarkers.put( GameData.otherId, new Integer( ( (Integer)GameData.levelMarkers.get( GameData.otherId ) ).intValue() + 2880 ) );
                     }
                  }

                  Almanac.groupDepth[5]--;
                  if( Almanac.groupDepth[5] < 0 ) {
                     Almanac.groupDepth[5] = 0;
                  }
                  break;
               case 39:
                  almanac.getLevelLayer( GameData.currentId ).setColor( GameData.intLists[9] );
                  // Behaviors 39 and 40 share the recolor step and differ only in which Scheduler
                  // call follows.
                  Scheduler.scaleBonuses( GameData.currentId );
                  break;
               case 40:
                  almanac.getLevelLayer( GameData.currentId ).setColor( GameData.intLists[9] );
                  Scheduler.scaleMisc( GameData.currentId );
                  break;
               case 42:
                  // Fixed position of 591 by 330 record units of 2880.
                  Renderer.place( GameData.currentItem, 1702080, 950400 );
                  break;
               case 43:
                  // Fixed position of 11 by 313 record units.
                  Renderer.place( GameData.currentItem, 31680, 901440 );
                  break;
               case 45:
                  // Animation 4 here; buildMapOne plays animation 3 on its position 6 sprite.
                  Renderer.playAnimation( almanac, GameData.currentItem, 4 );
                  break;
               case 46:
                  almanac.getLevelLayer( GameData.currentId ).setColor( GameData.intLists[9] );
                  Renderer.setDepth( almanac, GameData.currentItem, 57600 );
                  Renderer.startTimer( 10, GameData.currentId, GameData.currentItem.stamp, 1000, true );
                  // The y velocity is -288000, which is -100 record units.
                  Renderer.setVelocityY( GameData.currentItem, -288000 );
                  break;
               case 63:
                  // X uses the same width-based formula as the behavior 16 x. Y 432000 is 150
                  // grid units.
                  Renderer.place( GameData.currentItem, (int)( 1152000L - 2880L * Placer.getWidth( almanac, GameData.currentId ) / 5760L ), 432000 );
            }
         }

         // This block sits outside the flag test, so markDirty runs on the first slot visited
         // whether or not that behavior is enabled. A sprite with an empty class list is never
         // marked.
         if( !marked ) {
            RegionFlags.getInstance().markDirty( spriteId );
            marked = true;
         }
      }

      // currentItem is not in the restore, which is why callers fetch it again after a nested
      // call.
      GameData.currentId = savedId;
      GameData.otherId = savedOther;
      GameData.currentList = savedList;
   }

   /**
    * Stores the starting per-object values for one kind; unlisted kinds store nothing. currentId
    * is set to the object for the duration and then restored. clearObjectData removes the same
    * keys for each kind, so a key added here needs a matching removal there.
    */
   public static final void setObjectDefaults( short kind, int objectId )  {
      int savedId = GameData.currentId;
      // Every put below uses objectId directly; currentId is only swapped in and then back out.
      GameData.currentId = objectId;
      // Each case stores a fresh Integer or Collection per object, so no two objects share a
      // Collection instance through these defaults.
      switch( kind ) {
         case 1:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            break;
         case 5:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            GameData.levelMarkers.put( objectId, new Integer( 0 ) );
            break;
         case 11:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            break;
         case 15:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            GameData.levelMarkers.put( objectId, new Integer( 0 ) );
            GameData.levelEffects.put( objectId, new Integer( 0 ) );
            GameData.levelSounds.put( objectId, new Integer( 0 ) );
            // A start of -2880 is nonzero, so a first run of behavior 15 on such an object
            // dispatches state event 2.
            GameData.levelText.put( objectId, new Integer( -2880 ) );
            break;
         case 16:
            // Kind 16 starts levelMisc at 2880 rather than 0. It gets empty Collections in
            // levelEffects, levelText and levelPickups, which are the three maps behavior 16 casts
            // to Collection and adds to.
            GameData.levelMisc.put( objectId, new Integer( 2880 ) );
            GameData.levelEffects.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelText.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelPickups.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelTraps.put( objectId, new Integer( 0 ) );
            break;
         case 17:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            break;
         case 20:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            GameData.levelMarkers.put( objectId, new Integer( 0 ) );
            // 576000 is 200 record units of 2880.
            GameData.levelEffects.put( objectId, new Integer( 576000 ) );
            break;
         case 26:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            break;
         case 31:
            GameData.levelMarkers.put( objectId, new Integer( 0 ) );
            GameData.levelEffects.put( objectId, new Integer( 2880 ) );
            break;
         case 32:
            GameData.levelMisc.put( objectId, new Integer( 2880 ) );
            GameData.levelMarkers.put( objectId, new Integer( 0 ) );
            GameData.levelEffects.put( objectId, new Integer( 0 ) );
            break;
         case 39:
            GameData.levelMisc.put( objectId, new Integer( 28800 ) );
            GameData.levelMarkers.put( objectId, new Integer( 57600 ) );
            GameData.levelEffects.put( objectId, new Integer( 0 ) );
            GameData.levelSounds.put( objectId, new Integer( 0 ) );
            // Kind 39 stores the largest set of keys: Collections in eight maps and Integers in
            // seven. clearObjectData removes all fifteen.
            GameData.levelPortals.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelTraps.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelEnemies.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelItems.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelDoors.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelLayers.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelTriggers.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelPaths.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelSprites.put( objectId, new Integer( 2880 ) );
            GameData.levelObjects.put( objectId, new Integer( 0 ) );
            GameData.levelTiles.put( objectId, new Integer( 0 ) );
            break;
         case 40:
            GameData.levelMisc.put( objectId, new Integer( 28800 ) );
            GameData.levelMarkers.put( objectId, new Integer( 0 ) );
            GameData.levelEffects.put( objectId, new Integer( 0 ) );
            // Kind 40 also keeps a Collection in levelText, so an Integer cast such as the one in
            // behavior 15 would fail for it.
            GameData.levelText.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelPickups.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            GameData.levelBlocks.put( objectId, new Collection( CupidCanvas.instance.gameState ) );
            break;
         case 45:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            break;
         case 57:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            break;
         case 62:
            GameData.levelMisc.put( objectId, new Integer( 0 ) );
            GameData.levelMarkers.put( objectId, new Integer( 0 ) );
      }

      GameData.currentId = savedId;
   }

   /**
    * Decodes one level's record array into item ids in record order. definition[0] is the number
    * of records, and each record starts with its kind. For example, the records 3, 9, 1, 2, 5, 0,
    * 4, 1 and then 0, 5, 0 give createSprite(9, 2880, 5760, 14400, false, 4, true) followed by
    * createSpriteDefault(5).
    */
   private static int[] buildSpriteIds( short[] definition )  {
      int[] ids;
      // Arrays shorter than 3 give no ids, even when definition[0] is nonzero.
      if( definition.length < 3 ) {
         ids = new int[0];
         return ids;
      } else {
         // The result is sized from definition[0]. More records than that overrun the array and
         // throw, and fewer leave the trailing entries at 0.
         ids = new int[definition[0]];
         int count = 0;

         // Each record starts with its kind: kind 0 spans 3 entries, kind 2 spans 7, kind 3 spans 8
         for( int pos = 1; pos < definition.length; ) {
            switch( definition[pos] ) {
               case 0:
                  // Kind 0 reads only the type; the record's third entry is skipped.
                  ids[count++] = createSpriteDefault( definition[pos + 1] );
                  pos += 3;
                  break;
               case 1:
               default:
                  // Kind 1 and any unknown kind abort the build. Items already added for earlier
                  // records stay in the almanac.
                  throw new RuntimeException( "Error: Invalid sprite collection definition" );
               case 2:
                  // x, y and depth are scaled by 2880; the short range keeps the products within
                  // int. Only the value 1 counts as true for the flags, so 2 counts as false.
                  ids[count++] = createSpriteSimple( definition[pos + 1], definition[pos + 2] * 2880, definition[pos + 3] * 2880, definition[pos + 4] * 2880, definition[pos + 5] == 1, definition[pos + 6] == 1 );
                  pos += 7;
                  break;
               case 3:
                  // Kind 3 adds a layer entry, passed unscaled, before the initialize flag.
                  ids[count++] = createSprite( definition[pos + 1], definition[pos + 2] * 2880, definition[pos + 3] * 2880, definition[pos + 4] * 2880, definition[pos + 5] == 1, definition[pos + 6], definition[pos + 7] == 1 );
                  pos += 8;
            }
         }

         return ids;
      }
   }

   /**
    * Handles kind 0 records. Builds an item from its class list alone, with no position, and returns
    * its id or -1.
    */
   private static int createSpriteDefault( int type )  {
      // Uses the same save, preset and restore as the other create methods. The default branch
      // likewise returns -1 before the restore, leaving otherId at -1.
      int previous = GameData.otherId;
      GameData.otherId = -1;
      switch( type ) {
         case -2:
            break;
         case 1:
            // createDefault takes only the class list, so kinds 1, 5 and 15 receive no position,
            // depth, mirror or field values here.
            GameData.otherId = almanac.addItem( Item.createDefault( GameData.shortLists[21] ) );
            break;
         case 5:
            GameData.otherId = almanac.addItem( Item.createDefault( GameData.shortLists[24] ) );
            break;
         case 15:
            GameData.otherId = almanac.addItem( Item.createDefault( GameData.shortLists[36] ) );
            break;
         default:
            return -1;
      }

      int created = GameData.otherId;
      GameData.otherId = previous;
      return created;
   }

   /**
    * Same steps as buildMapFour, using map 3. The sprite at position 1 also gets levelEffects 2880
    * before its field table.
    */
   public static final void buildMapThree()  {
      Almanac almanac = CupidCanvas.instance.gameState;
      almanac.setSource( MapSource.loadMap( 3 ) );
      Renderer.setSize( 800, 480 );
      Renderer.setBackground( -1 );
      Renderer.bindAlmanac( almanac );
      Renderer.applyLayers( almanac );
      int[] ids = buildSpriteIds( GameData.levelData[3] );

      int index;
      for( index = 0; index < ids.length; ++index ) {
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
         switch( index ) {
            case 1:
               // These two steps repeat what createSprite does for type 13 with initialize set.
               GameData.levelEffects.put( GameData.otherId, new Integer( 2880 ) );
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[11] );
               break;
            case 2:
               // Tables 12 and 10 are the ones createSpriteSimple applies for types 14 and 11.
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[12] );
               break;
            case 3:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[10] );
         }
      }

      for( index = 0; index < ids.length; ++index ) {
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
         switch( index ) {
            // Positions 0 to 3 run their scripts. Case 3 falls into the empty default, which does
            // nothing.
            case 0:
            case 1:
            case 2:
            case 3:
               runSpriteScript( GameData.otherId );
            default:
         }
      }

      // No sound is started for level 3.
      CupidCanvas.instance.flushScreen();
   }

   /**
    * Removes exactly the keys setObjectDefaults stores for the same kind; unlisted kinds remove
    * nothing. Unlike setObjectDefaults, it never touches currentId.
    */
   public static final void clearObjectData( short kind, int objectId )  {
      switch( kind ) {
         case 1:
            GameData.levelMisc.remove( objectId );
            break;
         case 5:
            GameData.levelMisc.remove( objectId );
            GameData.levelMarkers.remove( objectId );
            break;
         case 11:
            GameData.levelMisc.remove( objectId );
            break;
         case 15:
            GameData.levelMisc.remove( objectId );
            GameData.levelMarkers.remove( objectId );
            GameData.levelEffects.remove( objectId );
            GameData.levelSounds.remove( objectId );
            GameData.levelText.remove( objectId );
            break;
         case 16:
            GameData.levelMisc.remove( objectId );
            GameData.levelEffects.remove( objectId );
            GameData.levelText.remove( objectId );
            GameData.levelPickups.remove( objectId );
            GameData.levelTraps.remove( objectId );
            break;
         case 17:
            GameData.levelMisc.remove( objectId );
            break;
         case 20:
            GameData.levelMisc.remove( objectId );
            GameData.levelMarkers.remove( objectId );
            GameData.levelEffects.remove( objectId );
            break;
         case 26:
            GameData.levelMisc.remove( objectId );
            break;
         case 31:
            GameData.levelMarkers.remove( objectId );
            GameData.levelEffects.remove( objectId );
            break;
         case 32:
            GameData.levelMisc.remove( objectId );
            GameData.levelMarkers.remove( objectId );
            GameData.levelEffects.remove( objectId );
            break;
         case 39:
            GameData.levelMisc.remove( objectId );
            GameData.levelMarkers.remove( objectId );
            GameData.levelEffects.remove( objectId );
            GameData.levelSounds.remove( objectId );
            GameData.levelPortals.remove( objectId );
            GameData.levelTraps.remove( objectId );
            GameData.levelEnemies.remove( objectId );
            GameData.levelItems.remove( objectId );
            GameData.levelDoors.remove( objectId );
            GameData.levelLayers.remove( objectId );
            GameData.levelTriggers.remove( objectId );
            GameData.levelPaths.remove( objectId );
            GameData.levelSprites.remove( objectId );
            GameData.levelObjects.remove( objectId );
            GameData.levelTiles.remove( objectId );
            break;
         case 40:
            GameData.levelMisc.remove( objectId );
            GameData.levelMarkers.remove( objectId );
            GameData.levelEffects.remove( objectId );
            GameData.levelText.remove( objectId );
            GameData.levelPickups.remove( objectId );
            GameData.levelBlocks.remove( objectId );
            break;
         case 45:
            GameData.levelMisc.remove( objectId );
            break;
         case 57:
            GameData.levelMisc.remove( objectId );
            break;
         case 62:
            GameData.levelMisc.remove( objectId );
            GameData.levelMarkers.remove( objectId );
      }

   }

   /**
    * Builds level 2 from map 2 and levelData[2] with the same two passes as buildMapFour.
    * Positions 1, 2 and 3 get tables 7, 8 and 9, the ones createSprite applies for types 6, 7 and
    * 8. Position 6 gets table 10, the one createSpriteSimple applies for type 11. Positions 0 to 6
    * then run their scripts, and sound 6 starts before the flush.
    */
   public static final void buildMapTwo()  {
      Almanac almanac = CupidCanvas.instance.gameState;
      almanac.setSource( MapSource.loadMap( 2 ) );
      Renderer.setSize( 800, 480 );
      Renderer.setBackground( -1 );
      Renderer.bindAlmanac( almanac );
      Renderer.applyLayers( almanac );
      int[] ids = buildSpriteIds( GameData.levelData[2] );

      int index;
      for( index = 0; index < ids.length; ++index ) {
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
         switch( index ) {
            case 1:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[7] );
               break;
            case 2:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[8] );
               break;
            case 3:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[9] );
               break;
            case 6:
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[10] );
         }
      }

      for( index = 0; index < ids.length; ++index ) {
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
         // index >= 0 always holds, so positions beyond 6 are built but run no script.
         if( index >= 0 && index <= 6 ) {
            runSpriteScript( GameData.otherId );
         }
      }

      Renderer.playSound( 6, Integer.MAX_VALUE, 1, true );
      CupidCanvas.instance.flushScreen();
   }

   /**
    * Level 1 sets no map source and no field tables, so its first loop only moves the cursor.
    * Positions 0 to 8 run their scripts.
    */
   public static final void buildMapOne()  {
      Almanac almanac = CupidCanvas.instance.gameState;
      // Level 1 uses a 1222 by 670 renderer size instead of 800 by 480. No setSource call is made,
      // so the almanac keeps whatever source it already holds.
      Renderer.setSize( 1222, 670 );
      Renderer.setBackground( -1 );
      Renderer.bindAlmanac( almanac );
      Renderer.applyLayers( almanac );
      int[] ids = buildSpriteIds( GameData.levelData[1] );

      int index;
      for( index = 0; index < ids.length; ++index ) {
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
      }

      for( index = 0; index < ids.length; ++index ) {
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
         // Positions 0 to 5 run through this range test and 6 to 8 through the switch below, so
         // each of positions 0 to 8 runs its script once.
         if( index >= 0 && index <= 5 ) {
            runSpriteScript( GameData.otherId );
         }

         switch( index ) {
            // Position 6 runs its script first; the restore at the end of runSpriteScript puts
            // currentId back on this position before the item is fetched.
            case 6:
               runSpriteScript( GameData.otherId );
               // Position 6 gets animation 3 and an x set after its script, using the behavior 16
               // formula. Width 5760 gives 1152000 - 2880 = 1149120.
               GameData.currentItem = almanac.getItem( GameData.currentId );
               Renderer.playAnimation( almanac, GameData.currentItem, 3 );
               Renderer.setX( GameData.currentItem, (int)( 1152000L - 2880L * Placer.getWidth( almanac, GameData.currentId ) / 5760L ) );
               break;
            case 7:
            case 8:
               runSpriteScript( GameData.otherId );
         }
      }

      CupidCanvas.instance.flushScreen();
   }

   /**
    * Level 0 sets no map source and uses a different background from the other levels. Only
    * position 1 gets a field table.
    */
   public static final void buildMapZero()  {
      Almanac almanac = CupidCanvas.instance.gameState;
      // The renderer is 800 by 800 for level 0.
      Renderer.setSize( 800, 800 );
      Renderer.setBackground( -16777216 );
      Renderer.bindAlmanac( almanac );
      Renderer.applyLayers( almanac );
      int[] ids = buildSpriteIds( GameData.levelData[0] );

      int index;
      for( index = 0; index < ids.length; ++index ) {
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
         switch( index ) {
            case 1:
               // intTables[6] is the table createSpriteSimple applies for type 3.
               almanac.getLevelLayer( GameData.otherId ).setFields( GameData.intTables[6] );
         }
      }

      for( index = 0; index < ids.length; ++index ) {
         GameData.currentId = ids[index];
         GameData.otherId = GameData.currentId;
         switch( index ) {
            case 0:
               runSpriteScript( GameData.otherId );
               break;
            case 1:
               runSpriteScript( GameData.otherId );
               // After its script, position 1 is fetched again, since the script may leave
               // currentItem on a child, and then hidden. Case 1 falls into the empty default.
               GameData.currentItem = almanac.getItem( GameData.currentId );
               Renderer.setVisible( GameData.currentItem, false );
            default:
         }
      }

      CupidCanvas.instance.flushScreen();
   }
}
