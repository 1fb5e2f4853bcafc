/*
 * Parses a binary map into the shared game world. After a marker byte, a version of at least 2,
 * the map size and a block of settings, a length-prefixed block of typed records fills the ground
 * and overlay tiles, places units, hangs decorations in per-tile front and back slots, and turns
 * layered records into spawners, bombs, tile actors, triggers, effects and saved records.
 * loadMapFromResource reads a bundled resource into memory and passes it to loadMap, which writes
 * into GameWorld, GameState and BotBrain instead of returning a map object. applyTerrainRecord and
 * applyEntityRecord take the pass flag as a parameter (loadMap always passes true) and count some
 * kinds in BotBrain.typeWeights, which loadMap clears first. readLine is a separate helper for
 * CR-terminated text lines with ';' comments.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class MapLoader {

    // indexed by decoration type, then variant; [0] is the kind, [1] the blocking mode
    private static int[][][] decorProperties = new int[][][]{
            {{0, 2, 400, 30}, {0, 2, 350, 30}, {0, 2, 200, 30}, {0, 2, 200, 30},
            {0, 2, 350, 30}, {0, 2, 300, 30}, {0, 2, 500, 30}, {0, 2, 150, 30}, {0, 2, 200, 30}, {0, 2, 200, 30},
            {0, 2, 150, 30}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0},
            {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0},
            {1, 0, 0, 0}, {1, 0, 0, 0}, {0, 2, 20, 80}, {0, 2, 20, 80}, {0, 2, 20, 80}, {0, 2, 20, 80}, {0, 2, 20, 80},
            {0, 2, 60, 90}, {0, 2, 60, 90}, {0, 0, 0, 0}},
            {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 2, 1000, 30}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0},
            {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0},
            {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0},
            {0, 2, 30, 80}, {0, 2, 30, 80}, {0, 2, 30, 80}, {0, 2, 30, 80}, {0, 2, 30, 80}, {0, 2, 70, 80},
            {0, 2, 70, 80}, {0, 2, 70, 80}, {0, 2, 60, 80}, {0, 2, 60, 80}, {0, 0, 0, 0}, {0, 0, 0, 0}},
            {{1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}}, {{1, 1, 0, 0}, {1, 1, 0, 0}}, {{1, 1, 0, 0}, {1, 1, 0, 0}},
            {{1, 1, 0, 0}, {1, 1, 0, 0}},
            {{1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}}};

    public static final int[][] offsetTable = new int[][]{{-10, -12, 45}, {-12, -10, 55}, {-10, -37, 110}, {-30, -30, 150}, {-10, -25, 50}, {5, -20, 81}, {-12, -25, 140}, {0, -18, 60}};
    /**
     * Holds the class resolved by name on the first resource load and reused afterwards; resources
     * are looked up relative to it.
     */
    private static Class midletClass;

    /**
     * Returns true only when the record stream is read to its end. A wrong marker byte, an old
     * version or any exception returns false, which can leave the world partly filled. Record
     * types 0 and 1 are full width-by-height grids, 2 holds units, 3 holds decorations and 4 holds
     * layered records. Any other type byte reads nothing further and goes on to the next byte.
     */
    private static boolean loadMap(byte[] mapData, boolean loadDecorOnly) {
        // The four streams are declared outside the try so that the finally block can close
        // whichever of them were opened.
        ByteArrayInputStream mapStream = null;
        DataInputStream mapInputStream = null;
        DataInputStream recordStream = null;
        ByteArrayInputStream recordSource = null;

        // The weights are cleared before the marker check, so even a rejected map leaves all 14
        // counters at zero. The apply methods increment indices up to 13, which fixes the length
        // at 14.
        BotBrain.typeWeights = new int[14];
        boolean mapLoadSuccess = true;

        try {
            mapStream = new ByteArrayInputStream(mapData);
            mapInputStream = new DataInputStream(mapStream);

            // a map file starts with the byte -87
            if (mapInputStream.readByte() == -87) {
                // A version below 2 returns before GameState.world.reset, so the world already
                // loaded stays untouched.
                byte mapVersion = mapInputStream.readByte();
                if (mapVersion < 2) {
                    System.out.println("OLD MAP FORMAT!");
                    mapLoadSuccess = false;
                    return mapLoadSuccess;
                }

                // This int is read only to move past it; its value is not used.
                mapInputStream.readInt();
                // Width and height are signed bytes, so a map is at most 127 tiles on a side.
                // Every grid loop below runs to these bounds.
                GameWorld.mapWidth = mapInputStream.readByte();
                GameWorld.mapHeight = mapInputStream.readByte();
                GameState.world.reset();
                // The records block is copied out whole so it can be parsed from its own stream.
                // The settings block that follows in the file is read before any record.
                int recordsLength = mapInputStream.readInt();
                byte[] recordBytes = new byte[recordsLength];
                mapInputStream.read(recordBytes, 0, recordsLength);

                recordSource = new ByteArrayInputStream(recordBytes);
                recordStream = new DataInputStream(recordSource);
                int headerBytesLength = mapInputStream.readInt();
                byte[] headerBytes = new byte[headerBytesLength];
                // headerBytes needs at least two bytes, three in the campaign, or the indexing
                // below throws and the load fails.
                mapInputStream.read(headerBytes, 0, headerBytesLength);
                // Header byte 0 picks the music and byte 1 sets the difficulty. Outside the
                // campaign the loading flag is always false, whatever byte 2 holds.
                GameState.playMusic(headerBytes[0]);
                GameState.difficulty = headerBytes[1];
                GameState.loading = false;
                if (GameWorld.isCampaign()) {
                    GameState.loading = headerBytes[2] == 1;
                }

                // records are read until the record stream runs out
                while (true) {
                    byte recordType;
                    int mapCacheIndex;
                    try {
                        // Running out of record bytes raises EOFException, which is the normal end
                        // of the map. Any other failure at this one read is treated the same way.
                        recordType = recordStream.readByte();
                    } catch (Exception e) {
                        recordSource.close();
                        recordStream.close();
                        // Object counts were reset at the start of the load, so this sees only
                        // what this map added.
                        // The bots' routes are built on the passability of the map just read.
                        GameWorld.refreshTiles();
                        BotBrain.onMapLoaded();
                        // This is the only path that reports success. The finally block below
                        // still runs and closes the streams a second time.
                        mapLoadSuccess = true;
                        return mapLoadSuccess;
                    }

                    int xCache;
                    int yCache;
                    // Ground grid: one byte per tile, with x as the outer loop and y as the inner,
                    // so the bytes are stored column by column.
                    if (recordType == 0) {
                        for (xCache = 0; xCache < GameWorld.mapWidth; ++xCache) {
                            for (yCache = 0; yCache < GameWorld.mapHeight; ++yCache) {
                                int tileCode;
                                // A positive code only marks the tile as ground; the stored value
                                // is picked at random. One time in four it becomes
                                // nextInt(9)+27+1, giving 28 to 36, and otherwise nextInt(6)+1,
                                // giving 1 to 6. Zero or negative codes are stored unchanged.
                                if ((tileCode = recordStream.readByte()) > 0) {
                                    if (GameState.rng.nextInt(4) == 0) {
                                        tileCode = GameState.rng.nextInt(9) + 27;
                                    } else {
                                        tileCode = GameState.rng.nextInt(6);
                                    }
                                    ++tileCode;
                                }
                                GameWorld.tiles[xCache][yCache].ground = tileCode;
                            }
                        }
                    } else if (recordType == 1) {
                        // Overlay grid, with the same column-by-column order as the ground grid.
                        for (xCache = 0; xCache < GameWorld.mapWidth; ++xCache) {
                            for (yCache = 0; yCache < GameWorld.mapHeight; ++yCache) {
                                byte tileCode;
                                if ((tileCode = recordStream.readByte()) > 0) {
                                    // A positive overlay code also replaces the ground with
                                    // code+6, so code 3 gives ground 9. The overlay itself always
                                    // takes the raw byte, including zero.
                                    GameWorld.tiles[xCache][yCache].ground = tileCode + 6;
                                }
                                GameWorld.tiles[xCache][yCache].overlay = tileCode;
                            }
                        }
                    } else {
                        if (recordType == 2) {
                            // The unit count is a signed short. Each entry takes three bytes (x,
                            // y, type) when the type is -1, or five when level and faction follow.
                            short unitCount = recordStream.readShort();

                            for (mapCacheIndex = 0; mapCacheIndex < unitCount; ++mapCacheIndex) {
                                xCache = recordStream.readByte();
                                yCache = recordStream.readByte();

                                byte unitTypeCode;
                                byte unitLevel;
                                byte unitFaction;
                                if ((unitTypeCode = recordStream.readByte()) != -1) {
                                    unitLevel = recordStream.readByte();
                                    unitFaction = recordStream.readByte();
                                } else {
                                    unitLevel = 0;
                                    unitFaction = 0;
                                }

                                // Unit types 1, 3, 5 and 7 ask GameWorld for resources 0, 2, 3 and
                                // 4 before any unit is placed.
                                if (unitTypeCode == 1) {
                                    GameWorld.requireResource(0);
                                } else if (unitTypeCode == 3) {
                                    GameWorld.requireResource(2);
                                } else if (unitTypeCode == 5) {
                                    GameWorld.requireResource(3);
                                } else if (unitTypeCode == 7) {
                                    GameWorld.requireResource(4);
                                }

                                if (unitTypeCode == 2) {
                                    // Type 2 places two level-0 units of type 0 at x and x+2 in
                                    // the same row, so x+2 must lie inside the map or the load
                                    // fails.
                                    GameWorld.tiles[xCache][yCache].unit = new Unit((byte) 0, (byte) 0, (byte) xCache, (byte) yCache, unitFaction);
                                    GameWorld.tiles[xCache + 2][yCache].unit = new Unit((byte) 0, (byte) 0, (byte) (xCache + 2), (byte) yCache, unitFaction);
                                } else if (unitTypeCode != -1 || GameWorld.tiles[xCache][yCache].unit == null) {
                                    // When focusIndex is 7, tile (5,29) is left without its unit.
                                    // When it is 17, tile (10,10) is left without its unit. All
                                    // other entries are placed.
                                    if (GameState.focusIndex == 7) {
                                        if (xCache != 5 || yCache != 29) {
                                            GameWorld.tiles[xCache][yCache].unit = new Unit(unitTypeCode, unitLevel, (byte) xCache, (byte) yCache, unitFaction);
                                        }
                                    } else if (GameState.focusIndex != 17 || xCache != 10 || yCache != 10) {
                                        GameWorld.tiles[xCache][yCache].unit = new Unit(unitTypeCode, unitLevel, (byte) xCache, (byte) yCache, unitFaction);
                                    }
                                }
                            }
                        } else {
                            int decorVectorSize;
                            if (recordType == 3) {
                                decorVectorSize = recordStream.readInt();

                                // Here xCache is only the loop counter, while yCache and
                                // mapCacheIndex hold the tile column and row. The tile array is
                                // indexed [column][row] as in the grid records.
                                for (xCache = 0; xCache < decorVectorSize; ++xCache) {
                                    short decorX = recordStream.readShort();
                                    short decorY = recordStream.readShort();
                                    byte decorType = recordStream.readByte();
                                    byte decorVariant = recordStream.readByte();
                                    // Decoration positions are in pixels and a tile is 30 pixels
                                    // wide. decorX 95 and decorY 70 give column 3 and row 2, and
                                    // 70 % 30 = 10 puts the object in the upper part of that tile.
                                    yCache = decorX / 30;
                                    mapCacheIndex = decorY / 30;
                                    int recordIndex = decorProperties[decorType][decorVariant][0];
                                    int isClimbable = decorProperties[decorType][decorVariant][1];
                                    int isCollidable;
                                    // Kind 0 entries add nothing to the tile or to worldObjects
                                    // here.
                                    if (recordIndex == 0) {
                                        if (GameState.lowGfx) {
                                        }
                                    } else if (recordIndex == 1 && (!GameState.lowGfx || decorType == 3 || decorType == 4 || decorType == 5 || decorType == 2)) {
                                        // Blocking modes 1 and 3 put an invisible type -1 unit on
                                        // the tile if it is empty. An object that set such a
                                        // blocker always goes to the back list, whatever its
                                        // height in the tile.
                                        if ((isClimbable == 1 || isClimbable == 3) && GameWorld.tiles[yCache][mapCacheIndex].unit == null) {
                                            GameWorld.tiles[yCache][mapCacheIndex].unit = new Unit((byte) -1, (byte) 0, (byte) yCache, (byte) mapCacheIndex, (byte) 0);
                                            isCollidable = 1;
                                        } else {
                                            isCollidable = 0;
                                        }

                                        // objects in the upper part of a tile go to the front list
                                        int yCollision = decorY % 30;
                                        if (yCollision < 22 && isCollidable == 0) {
                                            if (GameWorld.tiles[yCache][mapCacheIndex].frontObjects == null) {
                                                // Each tile holds at most three front and three back
                                                // objects, with -1 marking a free slot. A fourth
                                                // object for a full list is neither stored nor added
                                                // to worldObjects.
                                                GameWorld.tiles[yCache][mapCacheIndex].frontObjects = new int[]{-1, -1, -1};
                                            }

                                            for (int i = 0; i < GameWorld.tiles[yCache][mapCacheIndex].frontObjects.length; ++i) {
                                                if (GameWorld.tiles[yCache][mapCacheIndex].frontObjects[i] == -1) {
                                                    markSpecialTile(decorType);
                                                    GameWorld.worldObjects.addElement(new WorldObject((byte) decorType, (byte) decorVariant, decorX, decorY));
                                                    // The slot stores the object's position in
                                                    // worldObjects, so that vector must only grow while
                                                    // these indices are in use.
                                                    GameWorld.tiles[yCache][mapCacheIndex].frontObjects[i] = GameWorld.worldObjects.size() - 1;
                                                    break;
                                                }
                                            }
                                        } else {
                                            if (GameWorld.tiles[yCache][mapCacheIndex].backObjects == null) {
                                                GameWorld.tiles[yCache][mapCacheIndex].backObjects = new int[]{-1, -1, -1};
                                            }

                                            for (int i = 0; i < GameWorld.tiles[yCache][mapCacheIndex].backObjects.length; ++i) {
                                                if (GameWorld.tiles[yCache][mapCacheIndex].backObjects[i] == -1) {
                                                    markSpecialTile(decorType);
                                                    GameWorld.worldObjects.addElement(new WorldObject((byte) decorType, (byte) decorVariant, decorX, decorY));
                                                    GameWorld.tiles[yCache][mapCacheIndex].backObjects[i] = GameWorld.worldObjects.size() - 1;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (recordType == 4) {
                                // Each layered record is layer, x and y as tile coordinates, a
                                // length byte, then that many data bytes. A negative length throws
                                // and fails the load.
                                decorVectorSize = recordStream.readInt();

                                for (xCache = 0; xCache < decorVectorSize; ++xCache) {
                                    byte layer = recordStream.readByte();
                                    byte posX = recordStream.readByte();
                                    byte posY = recordStream.readByte();
                                    byte dataLength = recordStream.readByte();
                                    byte[] data = new byte[dataLength];

                                    for (byte i = 0; i < dataLength; ++i) {
                                        data[i] = recordStream.readByte();
                                    }

                                    // Layer 0 builds a spawner from at least 11 data bytes and
                                    // never reaches the records list.
                                    if (layer == 0) {
                                        // Spawner kind 2 is read as kind 3 before the resource
                                        // checks, so it takes resource 12.
                                        if (data[0] == 2) {
                                            data[0] = 3;
                                        }

                                        if (data[0] == 1) {
                                            GameWorld.requireResource(6);
                                        } else if (data[0] == 4) {
                                            GameWorld.requireResource(7);
                                        } else if (data[0] == 8) {
                                            GameWorld.requireResource(6);
                                        } else if (data[0] == 5) {
                                            GameWorld.requireResource(6);
                                            GameWorld.requireResource(8);
                                        } else if (data[0] == 7) {
                                            GameWorld.requireResource(6);
                                            GameWorld.requireResource(9);
                                        } else if (data[0] == 6) {
                                            GameWorld.requireResource(6);
                                            GameWorld.requireResource(10);
                                        } else if (data[0] == 2) {
                                            GameWorld.requireResource(11);
                                        } else if (data[0] == 3) {
                                            GameWorld.requireResource(12);
                                        } else if (data[0] == 9) {
                                            GameWorld.requireResource(18);
                                        }

                                        Spawner spawner = new Spawner((byte) posX, (byte) posY, data[0], data[1], data[2], data[3], data[4], data[5], data[6] == 1, data[7], data[8] == 1, data[9] == 1, data[10] == 1);
                                        // A kind 9 spawner on a free tile also blocks that tile
                                        // with a type -1 unit and gets its own animation and
                                        // position. On a blocked tile the spawner is still
                                        // created, without these.
                                        if (data[0] == 9 && !Unit.isBlocked(posX, posY)) {
                                            GameWorld.tiles[posX][posY].unit = new Unit((byte) -1, (byte) layer, (byte) posX, (byte) posY, (byte) 0);
                                            spawner.animation = new Animation(GameWorld.spawnerFrames);
                                            spawner.xPos = posX;
                                            spawner.yPos = posY;
                                        }
                                    } else {
                                        if (layer == 1) {
                                            // Terrain and entity records are applied with the pass
                                            // flag true, so records whose selector byte is 0
                                            // create nothing during a load. They are still stored
                                            // in records below.
                                            applyTerrainRecord(data, posX, posY, loadDecorOnly, true);
                                        } else if (layer == 3) {
                                            applyEntityRecord(data, posX, posY, loadDecorOnly, true);
                                            // Skipping here keeps the record out of records
                                            // when only decorations are loaded and the loading
                                            // flag is off.
                                            if (loadDecorOnly && !GameState.loading) {
                                                continue;
                                            }
                                        } else if (layer == 2) {
                                            // Layer 2 makes a type 1 tile actor only for data[0]
                                            // below 4; the record is stored either way.
                                            if (data[0] < 4) {
                                                TileActor tempAnchorActor = new TileActor((byte) 1, (byte) posX, (byte) posY, false);
                                            }
                                        } else if (layer != 4 && layer != 5) {
                                            if (layer == 6) {
                                                if (data[0] == 0) {
                                                    // Bomb data 0, 1 and 2 map to bomb types -1, -2 and
                                                    // -3. Other values create nothing, but the record is
                                                    // still stored.
                                                    Bomb.create((byte) -1, posX, posY, null, null);
                                                } else if (data[0] == 1) {
                                                    Bomb.create((byte) -2, posX, posY, null, null);
                                                } else if (data[0] == 2) {
                                                    Bomb.create((byte) -3, posX, posY, null, null);
                                                }
                                            } else if (layer == 7) {
                                                // Shop types 3 and 4 exist only in the campaign.
                                                if (!GameWorld.isCampaign() && (data[0] == 3 || data[0] == 4)) {
                                                    continue;
                                                }

                                                if (data[0] == 5) {
                                                    GameWorld.requireResource(17);
                                                }

                                                // Layer-7 records need at least 15 data bytes and
                                                // are never added to records.
                                                ScriptTrigger tempShopActor = new ScriptTrigger((byte) posX, (byte) posY, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8] == 1, data[9] == 1, data[10] == 1, data[11], data[12], data[13] == 1, data[14]);
                                                continue;
                                            } else if (layer == 8) {
                                                // An emitter is made only for data[0] 0 and only
                                                // once GameWorld.particleSprite exists. Otherwise
                                                // the layer-8 record is dropped without an effect.
                                                int particleImageType = 5;
                                                Particle particle = null;
                                                if (data[0] == 0 && GameWorld.particleSprite != null) {
                                                    particle = new Particle((byte) 0, GameWorld.particleSprite, 10, 0, 0, 0, -5);
                                                    particleImageType = 10;
                                                }

                                                if (particle != null) {
                                                    // data[4] gives the emitter lifetime in steps of 25,
                                                    // so 4 becomes 100. Zero or a negative value gives
                                                    // -1.
                                                    int emitterDuration = data[4] > 0 ? data[4] * 25 : -1;
                                                    // The effect sits at the pixel centre of its tile:
                                                    // posX 3 gives 3*30+15 = 105.
                                                    Effect tempEffect = new Effect(null, posX * 30 + 15, posY * 30 + 15, (byte) data[1], (byte) data[2], particleImageType, emitterDuration, particle);
                                                    tempEffect.spreadShot = data[3] == 0;
                                                }
                                                continue;
                                            }
                                        } else if (GameWorld.getMode() != 2) {
                                            continue;
                                        }

                                        // Layers 1, 2, 3 and 6, layers 4 and 5 in mode 2, and any
                                        // layer number not handled above are stored with their raw
                                        // data.
                                        GameWorld.records.addElement(new Record((byte) layer, (byte) posX, (byte) posY, data));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when the first byte is not the map marker, because every other path
            // leaves the method from inside the loop or through the catch.
            mapLoadSuccess = false;
        } catch (Exception e) {
            mapLoadSuccess = false;
        } finally {
            // All four streams are closed, and any error while closing is ignored so that it
            // cannot change the result.
            try {
                if (recordStream != null) {
                    recordStream.close();
                }

                if (recordSource != null) {
                    recordSource.close();
                }

                if (mapInputStream != null) {
                    mapInputStream.close();
                }

                if (mapStream != null) {
                    mapStream.close();
                }
            } catch (Exception e) {
            }

        }

        return mapLoadSuccess;
    }

    /**
     * Returns false when the resource cannot be opened or read, or when loadMap fails. The bytes
     * are read in one piece, sized by available() on the resource stream.
     */
    public static boolean loadMapFromResource(String resourcePath, boolean loadDecorOnly) {
        DataInputStream resourceInputStream = null;
        boolean mapLoaded = false;
        try {
            // The class is resolved once and cached. If that class is missing, classForName throws
            // an Error, which the catch below does not handle.
            resourceInputStream = new DataInputStream((midletClass == null ? (midletClass = classForName("midlet")) : midletClass).getResourceAsStream(resourcePath));
            byte[] mapBytes = new byte[resourceInputStream.available()];
            resourceInputStream.readFully(mapBytes);
            mapLoaded = loadMap(mapBytes, loadDecorOnly);
        } catch (Exception e) {
        } finally {
            try {
                if (resourceInputStream != null) {
                    resourceInputStream.close();
                }
            } catch (Exception e) {
            }
        }

        return mapLoaded;
    }

    /**
     * Reads one text line a byte at a time, each byte becoming one char, up to end of stream, CR
     * (13) or ';' (59). Everything from ';' to the next CR is skipped as a comment. For
     * "speed=5;fast\r\n" it returns "speed=5".
     */
    public static String readLine(DataInputStream is) throws IOException {
        String result = "";

        int ch;
        while ((ch = is.read()) != -1 && ch != 13 && ch != 59) {
            result = String.valueOf(result) + (char) ch;
        }

        if (ch == 13) {
            // The byte after a CR is consumed on the assumption that it is LF.
            is.read();
        } else {
            if (ch == 59) {
                int matchedKeyCode;
                // After a comment the byte that follows CR stays in the stream. A following LF
                // then starts the next line and is removed there by trim.
                while ((matchedKeyCode = is.read()) != -1 && matchedKeyCode != 13) {
                }
            } else if (ch == -1 && result.equals("")) {
                // Null means the stream ended before any character was read. An empty line returns
                // "", and a last line without a CR is still returned.
                return null;
            }
        }

        return result.trim();
    }

    /**
     * Decoration types 3, 4 and 5 require resources 13, 14 and 15. Other types require nothing. It
     * is called only when the object has found a free slot.
     */
    private static void markSpecialTile(int tileId) {
        if (tileId == 3) {
            GameWorld.requireResource(13);
        } else if (tileId == 4) {
            GameWorld.requireResource(14);
        } else if (tileId == 5) {
            GameWorld.requireResource(15);
        }
    }

    /**
     * Needs at least two data bytes. data[1] chooses the pass: 0 applies the record only when
     * isOnEnemyTurn is false, 1 only when it is true, and any other value on both passes.
     */
    public static void applyTerrainRecord(byte[] data, int posX, int posY, boolean loadDecorOnly, boolean isOnEnemyTurn) {
        boolean hasEntities;
        hasEntities = true;
        if (isOnEnemyTurn && data[1] == 0) {
            hasEntities = false;
        }
        if (!isOnEnemyTurn && data[1] == 1) {
            hasEntities = false;
        }
        // Code 0 makes bomb type 11 only when more than decorations are loaded, while code 1 makes
        // bomb type 10 even in decoration-only loads. Each counts in typeWeights only when its
        // bomb is created.
        if (data[0] == 0 && !loadDecorOnly && hasEntities) {
            Bomb.create((byte) 11, (byte) posX, (byte) posY, null, null);
            BotBrain.typeWeights[11]++;
        }
        if (data[0] == 1 && hasEntities) {
            Bomb.create((byte) 10, (byte) posX, (byte) posY, null, null);
            BotBrain.typeWeights[10]++;
        }
        if (data[0] == 2 && hasEntities) {
            Bomb.create((byte) 13, (byte) posX, (byte) posY, null, null);
        }
        // Codes 3 to 6 all make bomb type 5. Codes 4, 5 and 6 then clear acted and call moveTo
        // with 1, 2 or 3.
        if ((data[0] == 3 || data[0] == 4 || data[0] == 5 || data[0] == 6) && hasEntities) {
            Bomb tempAnchorActor = Bomb.create((byte) 5, (byte) posX, (byte) posY, null, null);
            if (data[0] > 3) {
                tempAnchorActor.acted = false;
                tempAnchorActor.moveTo((byte) (data[0] - 3), null);
            }
        }
    }

    /**
     * Needs at least three data bytes. data[2] chooses the pass in the same way as data[1] in
     * applyTerrainRecord, and data[1] == 1 is passed as the flag of each actor. Codes 0 to 13 map
     * to actor types 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15 and 17.
     */
    public static void applyEntityRecord(byte[] data, int posX, int posY, boolean loadDecorOnly, boolean isOnEnemyTurn) {
        boolean hasEntities = true;
        if (isOnEnemyTurn && data[2] == 0) {
            hasEntities = false;
        }
        if (!isOnEnemyTurn && data[2] == 1) {
            hasEntities = false;
        }
        if (data[0] == 0 && !loadDecorOnly && hasEntities) {
            TileActor tempAnchorActor = new TileActor((byte) 2, (byte) posX, (byte) posY, data[1] == 1);
        }
        if (data[0] == 1 && !loadDecorOnly && hasEntities) {
            TileActor tempAnchorActor = new TileActor((byte) 3, (byte) posX, (byte) posY, data[1] == 1);
        }
        if (data[0] == 2 && !loadDecorOnly && hasEntities) {
            TileActor tempAnchorActor = new TileActor((byte) 4, (byte) posX, (byte) posY, data[1] == 1);
        }
        if (data[0] == 3 && !loadDecorOnly && hasEntities) {
            TileActor tempAnchorActor = new TileActor((byte) 5, (byte) posX, (byte) posY, data[1] == 1);
        }
        if (data[0] == 4) {
            if (!loadDecorOnly && hasEntities) {
                TileActor tempAnchorActor = new TileActor((byte) 7, (byte) posX, (byte) posY, data[1] == 1);
            }
            // Codes 4, 5, 6, 8, 10, 11 and 12 add to their weight even when the actor is not
            // created, in decoration-only loads or on the other pass. Code 6, for example, always
            // increments typeWeights[3].
            BotBrain.typeWeights[2]++;
        }
        if (data[0] == 5) {
            if (!loadDecorOnly && hasEntities) {
                TileActor tempAnchorActor = new TileActor((byte) 8, (byte) posX, (byte) posY, data[1] == 1);
            }
            BotBrain.typeWeights[5]++;
        }
        if (data[0] == 6) {
            if (!loadDecorOnly && hasEntities) {
                TileActor tempAnchorActor = new TileActor((byte) 9, (byte) posX, (byte) posY, data[1] == 1);
            }
            BotBrain.typeWeights[3]++;
        }
        if (data[0] == 7 && !loadDecorOnly && hasEntities) {
            TileActor tempAnchorActor = new TileActor((byte) 10, (byte) posX, (byte) posY, data[1] == 1);
        }
        if (data[0] == 8) {
            if (!loadDecorOnly && hasEntities) {
                TileActor tempAnchorActor = new TileActor((byte) 11, (byte) posX, (byte) posY, data[1] == 1);
            }
            BotBrain.typeWeights[0]++;
        }
        if (data[0] == 9 && !loadDecorOnly && hasEntities) {
            TileActor tempAnchorActor = new TileActor((byte) 12, (byte) posX, (byte) posY, data[1] == 1);
        }
        if (data[0] == 10) {
            if (!loadDecorOnly && hasEntities) {
                TileActor tempAnchorActor = new TileActor((byte) 13, (byte) posX, (byte) posY, data[1] == 1);
            }
            BotBrain.typeWeights[7]++;
        }
        if (data[0] == 11) {
            if (!loadDecorOnly && hasEntities) {
                TileActor tempAnchorActor = new TileActor((byte) 14, (byte) posX, (byte) posY, data[1] == 1);
            }
            BotBrain.typeWeights[12]++;
        }
        if (data[0] == 12) {
            if (!loadDecorOnly && hasEntities) {
                TileActor tempAnchorActor = new TileActor((byte) 15, (byte) posX, (byte) posY, data[1] == 1);
            }
            BotBrain.typeWeights[13]++;
        }
        if (data[0] == 13 && !loadDecorOnly && hasEntities) {
            TileActor tempAnchorActor = new TileActor((byte) 17, (byte) posX, (byte) posY, data[1] == 1);
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError with the same message. Being an Error, it
     * passes through catch (Exception) blocks.
     */
    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
