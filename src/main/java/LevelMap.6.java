class LevelMap {
    int state;
    int prevState;
    int type;
    int pixelX;
    int posY;
    int frameIndex;
    int speed;
    int health;
    int dx;
    int accX;
    int screenX;
    int screenY;
    int flags;
    int[] params;
    int[] altBounds;
    public static Particle[] pool = new Particle[1000];
    public static int itemCount = 0;
    int radius;
    int baseY;
    private static int nextId;
    Sprite animation2;
    Sprite bodySprite;
    Sprite effectSprite;
    Sprite attackAnim;
    int team;
    static int spawnCount3 = 0;
    private int[] bubbleData;
    static int orbitAngle = 0;
    public static int killCount = 0;
    public static int deathCount = 0;
    private static int fillA = 0;

    private void initFromData(int type, short[] data) {
        this.type = type;
        this.team = data[1];
        this.pixelX = data[2] << 8;
        this.posY = data[3] << 8;
        saveOffset();
        short frame = 0;
        int direction = -1;
        int spriteId = -1;
        switch (this.type) {
            case 0: {
                this.params = new int[41];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                short rawSpeed = data[7];
                int slot = 3;
                LevelMap self = this;
                // scale by difficulty
                switch (this.type) {
                    default: {
                        break;
                    }
                    case 1: 
                    case 22: 
                    case 41: {
                        if (Game.difficulty == 0) {
                            self.params[slot] = rawSpeed * 80 / 100;
                            break;
                        }
                        if (Game.difficulty == 1) {
                            self.params[slot] = rawSpeed;
                            break;
                        }
                        self.params[slot] = rawSpeed * 120 / 100;
                        break;
                    }
                    case 0: {
                        if (Game.difficulty == 0) {
                            self.params[slot] = rawSpeed * 120 / 100;
                            break;
                        }
                        if (Game.difficulty == 1) {
                            self.params[slot] = rawSpeed;
                            break;
                        }
                        self.params[slot] = rawSpeed * 80 / 100;
                    }
                }
                this.params[2] = this.params[3];
                if (Game.isTrainingMode() || Game.isPracticeMode() || Game.isOneHitMode()) {
                    this.params[3] = 1;
                }
                this.params[12] = 720;
                this.params[10] = 96000;
                this.params[11] = this.params[10];
                this.params[29] = data[8];
                this.params[30] = 0;
                this.speed = 12800;
                this.state = 0;
                this.attackAnim = new Sprite(Game.spriteSheets[17], 0, 0);
                this.attackAnim.setAnimation(0, -1);
                break;
            }
            case 1: {
                this.params = new int[38];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.radius = this.params[1] = data[9];
                this.params[3] = data[7] * 30 / 100;
                this.params[2] = data[7];
                this.params[4] = data[7];
                if (Game.isOneHitMode()) {
                    this.params[2] = 1;
                    this.params[4] = 1;
                }
                this.params[5] = data[11];
                this.params[6] = data[8];
                this.params[7] = data[12];
                this.params[8] = data[14];
                this.params[9] = data[15];
                this.params[10] = 200;
                this.params[11] = 512;
                this.params[12] = data[10];
                this.params[14] = data[13];
                this.params[16] = data[16];
                this.params[17] = data[18];
                this.params[18] = data[19];
                this.params[21] = data[20];
                this.params[22] = data[21];
                this.params[31] = data[22];
                this.params[15] = 1023;
                // each set bit of data[17] clears a group of bits in params[15]
                int mask = 0;
                int i = 0;
                while (data[17] >> i != 0) {
                    if ((data[17] >> i & 1) != 0) {
                        if (i == 0) {
                            mask |= 4;
                        } else if (i == 1) {
                            mask |= 2;
                        } else if (i == 2) {
                            mask |= 48;
                        }
                    }
                    ++i;
                }
                this.params[15] &= ~mask;
                break;
            }
            case 2: {
                this.params = new int[31];
                this.params[0] = data[0];
                this.params[1] = data[2];
                this.params[2] = data[3];
                this.params[3] = data[4] << 8;
                this.params[4] = data[5] << 8;
                this.params[7] = 178;
                this.params[16] = data[8];
                this.params[22] = data[9];
                this.params[21] = -1;
                this.speed = data[6];
                this.baseY = data[7];
                this.flags |= 2056;
                this.state = 0;
                break;
            }
            case 3: {
                this.params = new int[8];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.baseY = data[7];
                this.flags = data[6];
                frame = (short) this.params[1];
                spriteId = Game.itemSpriteIds[this.params[0]];
                break;
            }
            case 4: {
                this.params = new int[5];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.flags = data[6];
                this.baseY = data[7];
                this.params[3] = data[10];
                this.radius = data[11];
                this.params[2] = data[12];
                this.params[4] = data[13];
                frame = (short) this.params[1];
                spriteId = Game.objectSpriteIds[this.params[0]];
                break;
            }
            case 5: {
                this.params = new int[3];
                this.params[0] = frame = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                direction = 1;
                spriteId = 27;
                this.flags |= 12;
                break;
            }
            case 6: {
                this.params = new int[7];
                frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[0] = data[7];
                this.params[2] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.transitionTo(0);
                break;
            }
            case 7: {
                this.params = new int[12];
                this.params[0] = data[4];
                this.params[1] = data[5];
                spriteId = this.params[0];
                frame = (short) this.params[1];
                this.params[3] = -1;
                this.baseY = 101;
                this.flags = 12;
                direction = 1;
                break;
            }
            case 8: {
                this.params = new int[22];
                this.params[9] = data[13];
                this.params[10] = 24;
                this.params[11] = 32;
                this.params[12] = 0;
                this.params[13] = 0;
                this.params[14] = 0;
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.state = 6;
                frame = data[14];
                this.params[16] = 1;
                this.params[8] = data[15];
                this.params[17] = data[15];
                this.prevState = -1;
                this.flags = data[12];
                this.baseY = 20;
                this.params[7] = 0;
                spriteId = 0;
                break;
            }
            case 9: {
                this.params = new int[10];
                this.params[0] = data[4];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = 0;
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                frame = (short) this.params[0];
                this.flags = data[5];
                this.baseY = data[6];
                if (this.params[7] == 1 || this.params[7] == 5) break;
                this.flags |= 16;
                break;
            }
            case 11: {
                this.params = new int[8];
                this.params[0] = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[1] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[7] = data[11];
                frame = (short) this.params[0];
                this.changeState2(0);
                break;
            }
            case 12: {
                this.params = new int[10];
                frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.radius = data[7];
                this.params[0] = data[8];
                this.params[1] = data[8];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[5] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.changeMode(0);
                break;
            }
            case 13: {
                this.params = new int[17];
                this.flags = data[4];
                this.baseY = data[5];
                this.params[0] = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                if (this.params[2] == -1) {
                    this.params[2] = Integer.MAX_VALUE;
                }
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = this.params[5];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.params[12] = data[17];
                this.params[13] = data[18];
                this.params[15] = data[19];
                this.setFlag(4);
                this.setLaserState(0);
                break;
            }
            case 14: {
                this.params = new int[7];
                spriteId = Game.objectSpriteIds[data[4]];
                frame = data[5];
                this.flags = data[6];
                this.baseY = data[7];
                this.params[0] = data[8];
                this.params[1] = this.params[0];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[2] = data[11];
                this.radius = data[12];
                this.setAction(0);
                break;
            }
            case 15: {
                this.params = new int[3];
                frame = (short) (this.params[0] = data[4]);
                this.params[1] = data[7];
                this.flags = data[5];
                this.baseY = data[6];
                this.state = 0;
                break;
            }
            case 16: {
                this.flags = data[7];
                this.baseY = data[8];
                this.params = new int[10];
                this.params[0] = data[6];
                if (this.params[0] == 0) {
                    this.params[1] = 10;
                } else if (this.params[0] == 1) {
                    this.params[1] = -10;
                }
                this.params[8] = data[9];
                this.params[9] = 3000;
                spriteId = 5;
                frame = 36;
                this.bodySprite = new Sprite(Game.spriteSheets[data[4]], this.screenX, this.screenY);
                this.bodySprite.setAnimation(data[5], -1);
                break;
            }
            case 17: {
                this.params = new int[4];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                break;
            }
            case 19: {
                this.params = new int[12];
                this.params[1] = frame = data[5];
                this.params[4] = data[8];
                if (data[4] < Game.skeletonSpriteIds.length) {
                    spriteId = this.params[0] = Game.skeletonSpriteIds[data[4]];
                } else {
                    spriteId = this.params[0] = data[4];
                }
                this.params[6] = this.pixelX;
                this.params[7] = this.posY;
                this.flags = data[6];
                this.baseY = data[7];
                break;
            }
            case 20: {
                this.params = new int[11];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[2] = data[8];
                this.params[1] = data[7];
                this.params[3] = data[9];
                this.params[9] = this.params[8] = 5000;
                break;
            }
            case 21: {
                this.params = new int[7];
                this.flags = data[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                break;
            }
            case 22: {
                this.params = new int[21];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.radius = this.params[19] = data[9];
                this.params[1] = data[7];
                this.params[20] = this.params[1];
                if (Game.isOneHitMode()) {
                    this.params[1] = 1;
                }
                this.params[2] = data[8];
                this.params[3] = data[10];
                this.params[4] = data[12];
                this.params[5] = data[14];
                this.params[6] = data[15];
                this.params[7] = data[13];
                this.params[8] = data[11];
                this.params[9] = data[16];
                this.params[14] = data[17];
                this.params[15] = data[18];
                this.params[17] = data[19];
                break;
            }
            case 23: {
                this.params = new int[8];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.flags = data[4] | 4;
                this.baseY = 100;
                break;
            }
            case 24: {
                this.params = new int[13];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[1] = Util.convert(data[7]);
                this.params[2] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[7] = data[11];
                this.params[9] = data[12];
                this.params[10] = data[13];
                break;
            }
            case 26: {
                this.params = new int[8];
                spriteId = Game.objectSpriteIds[data[4]];
                this.params[0] = frame = data[5];
                this.params[1] = data[6];
                this.baseY = data[7];
                this.flags = data[8];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[4] = data[11];
                this.params[5] = data[12];
                this.params[6] = data[13];
                this.params[7] = data[14];
                break;
            }
            case 31: {
                this.params = new int[2];
                this.params[0] = data[4];
                frame = (short) (this.params[1] = data[5]);

                this.baseY = data[7];
                this.flags = data[6];
                spriteId = Game.objectSpriteIds[this.params[0]];
                break;
            }
            case 33: {
                this.params = new int[5];
                this.flags = data[4];
                this.baseY = data[5];
                this.params[0] = data[6];
                this.params[1] = data[7];
                this.params[2] = ((data[8] & 255) << 16) + ((data[9] & 255) << 8) + (255 & data[10]);
                if (this.params[1] >= 0) {
                    this.params[2] |= (255 & this.params[1]) << 24;
                }
                this.params[3] = data[11];
                this.params[4] = data[12];
                break;
            }
            case 34: {
                this.params = new int[6];
                this.params[0] = frame = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.flags = data[9];
                this.params[5] = data[10];
                this.baseY = data[11];
                break;
            }
            case 35: {
                this.flags = data[7];
                this.baseY = data[8];
                this.params = new int[9];
                frame = data[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[4] = data[11];
                this.params[5] = data[12];
                this.params[6] = data[13];
                this.params[7] = data[14];
                this.params[8] = 500;
                break;
            }
            case 36: {
                this.params = new int[12];
                this.params[0] = spriteId = Game.objectSpriteIds[data[4]];
                this.params[1] = frame = data[5];
                this.params[2] = data[6];
                this.flags = data[7];
                this.baseY = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                this.params[11] = data[16];
                if (this.params[9] == 1) {
                    Game.activeEventCount++;
                }
                break;
            }

            case 37: {
                this.params = new int[4];
                frame = data[4];
                flags = data[5];
                setFlag(2052);
                baseY = data[6];
                Game.prepareBounds(this.altBounds);
                break;
            }
            case 39: {
                this.params = new int[19];
                this.params[0] = spriteId = Game.objectSpriteIds[data[4]];
                this.flags = data[8];
                this.baseY = data[9];
                this.params[1] = data[5];
                frame = (short) this.params[1];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[6] = this.params[5] = data[10];
                if (Game.isOneHitMode()) {
                    this.params[6] = this.params[5] = 1;
                }
                this.params[4] = data[11];
                this.params[7] = data[12];
                this.radius = this.params[7];
                this.params[8] = data[13];
                this.params[12] = data[14];
                this.params[13] = data[15];
                this.params[14] = data[16];
                this.params[16] = data[17];
                this.params[15] = this.params[16];
                this.params[18] = data[18];
                this.params[17] = this.params[18];

                break;
            }
            case 40: {
                this.params = new int[11];
                this.params[10] = spriteId = Game.bloodSpriteIds[data[16]];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                if (!this.hasFlag(32) || frame == 3) break;
                this.applyBloodType(frame);
                break;
            }

            case 41: {
                this.params = new int[34];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.radius = data[9];
                if (Game.levelIndex == 5 && Game.isHardMode()) {
                    this.params[1] = data[7] << 1;
                } else {
                    this.params[1] = data[7];

                }
                this.params[2] = this.params[1];
                this.params[3] = data[11];
                this.params[4] = data[8];
                this.params[6] = data[12];
                this.params[5] = data[9];
                this.params[7] = 0;
                this.params[8] = 0;
                this.params[9] = data[10];
                this.params[10] = data[13];
                this.params[11] = 16;
                this.params[13] = 96;
                this.params[14] = 192;
                this.params[15] = 0;
                this.params[16] = 0;
                this.params[17] = 0;
                this.params[18] = 80;
                this.params[19] = 0;
                this.params[28] = 0;
                this.params[29] = 1;
                this.params[30] = 70;
                this.params[31] = data[14];
                this.params[32] = data[15];
                break;
            }
            case 42: {
                this.params = new int[9];
                spriteId = this.params[0] = Game.objectSpriteIds[data[4]];
                frame = (short) (this.params[1] = data[5]);
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[12];
                this.flags = data[10];
                this.baseY = data[11];
                this.radius = data[13];
                break;
            }
            case 43: {
                this.params = new int[6];
                this.params[0] = data[4];

                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                if (Game.isEasyMode()) this.params[3] = data[9] / 3;
                this.params[4] = data[9];
                this.params[5] = data[10];

                this.flags = data[5];
                this.baseY = data[6];
                break;
            }
            case 100: {
                this.flags = data[6];
                this.params = new int[9];
                this.params[0] = data[7];
                this.params[1] = data[4];
                this.params[2] = data[5];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];


                nextId = 2000;
                break;
            }
            case 101: {
                this.params = new int[2];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.flags = data[5];
                this.setFlag(4);
                break;
            }
            case 102: {
                Particle temp;
                (temp = new Particle(this.pixelX, this.posY)).team = this.team;
                temp.kind = data[4];
                temp.count = data[5];
                temp.velocityX = data[6];
                temp.velocityY = data[7];
                temp.lifetime = data[8];
                temp.gravity = data[9];
                temp.color = data[10];
                temp.size = data[11];
                pool[itemCount++] = temp;
                break;
            }
            case 103: {
                this.params = new int[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[3] = data[8];
                this.params[2] = data[7];
                this.flags = data[4];
                break;
            }
            case 104: {
                this.params = new int[18];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[8];
                this.params[6] = data[9];
                this.params[7] = data[10];
                this.params[8] = data[11];
                this.params[9] = data[11];
                this.params[10] = data[12];
                this.params[11] = data[13];
                this.params[14] = data[14];
                this.params[15] = data[15];
                this.params[16] = data[16];
                this.params[17] = 0;
                this.flags = data[6];
                if (this.params[2] == 27) {
                    this.baseY = this.params[14];
                }
                break;
            }
            case 106: {
                this.params = new int[1];
                this.params[0] = data[4];
                this.flags = data[5];
                break;
            }
            case 107: {
                this.params = new int[7];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.flags = data[5];
                break;
            }
            case 108: {
                this.params = new int[6];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.flags = data[4];
                break;
            }
            case 109: {
                this.params = new int[9];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[8] = data[14];
                this.animation2 = new Sprite(Game.spriteSheets[12], this.screenX, this.screenY);
                this.animation2.setAnimation(frame, -1);
                break;
            }

            case 110: {
                this.params = new int[12];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[15];
                this.params[10] = data[16];
                this.params[11] = data[17];
                this.flags = data[7];
                this.baseY = data[14];
                this.params[9] = this.baseY;
                LevelMap levelMap = this;
                levelMap.baseY--;
                if (this.params[6] == 1) {
                    this.animation2 = new Sprite(Game.spriteSheets[12], 0, 0);
                    this.animation2.setAnimation(14, -1);
                    this.state = 2;
                }
                if (this.params[6] == 0) {
                    if (this.params[7] == 1) {
                        this.state = 0;
                    } else {
                        this.state = 2;
                    }
                    this.animation2 = new Sprite(Game.spriteSheets[17], 0, 0);
                    this.animation2.setAnimation(0, 1);
                    if (this.params[2] != -1) {
                        this.bodySprite = new Sprite(Game.spriteSheets[17], 0, 0);
                        this.bodySprite.setAnimation(0, 1);
                    }
                    if (this.params[3] != -1) {
                        this.effectSprite = new Sprite(Game.spriteSheets[17], 0, 0);
                        this.effectSprite.setAnimation(0, 1);
                    }
                    if (this.params[4] != -1) {
                        this.attackAnim = new Sprite(Game.spriteSheets[17], 0, 0);
                        this.attackAnim.setAnimation(0, 1);
                        break;
                    }
                }
                break;
            }
            case 111: {
                this.params = new int[8];
                this.params[0] = data[4];
                this.flags = this.params[0];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.params[7] = data[11];
                break;
            }
            case 112: {
                this.state = 0;
                this.flags = data[7];
                this.baseY = data[8];
                this.params = new int[7];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[4] = data[11];
                this.params[5] = data[12];
                this.params[6] = data[13];
                this.animation2 = new Sprite(Game.spriteSheets[12], 0, 0);
                this.animation2.setAnimation(data[4], -1);
                this.bodySprite = new Sprite(Game.spriteSheets[12], 0, 0);
                this.effectSprite = new Sprite(Game.spriteSheets[12], 0, 0);
                this.attackAnim = new Sprite(Game.spriteSheets[12], 0, 0);
                this.bodySprite.setAnimation(141, -1);
                this.effectSprite.setAnimation(142, -1);
                this.attackAnim.setAnimation(143, -1);
                break;
            }
            case 113: {
                params = new int[5];
                params[0] = data[4];
                params[1] = data[5];
                flags = data[7];
                baseY = data[6];
                params[2] = data[8];
                params[3] = data[9];
                params[4] = data[10];
                break;
            }
            case 114: {
                params = new int[10];
                params[0] = data[4];
                params[1] = data[5];
                flags = data[7];
                baseY = data[6];
                params[2] = data[8];
                params[3] = data[9];
                params[4] = data[10];
                params[5] = data[11];
                params[6] = data[12];
                params[7] = data[13];
                params[8] = data[14];
                params[9] = data[15];
                animation2 = new Sprite(Game.spriteSheets[12], screenX, screenY);
                animation2.setAnimation(116, -1);
                break;
            }

            case 200: {
                this.baseY = data[4];
                this.flags |= 40;
                break;
            }
            case 201: {
                baseY = data[4];
                flags |= 40;
                break;
            }
            case 203: {
                baseY = data[4];
                flags |= 40;
                break;
            }
            case 10:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 38:
                break;
            default: {
                this.type = -1;
            }
        }
        // create the main sprite for ordinary object types
        try {
            if (this.type < 0 || this.type >= 100 || this.isWeaponType(this.type)) {
                return;
            }
            if (spriteId < 0) {
                spriteId = Game.defaultSpriteIds[this.type];
            }
            if (spriteId < 0) {
                return;
            }
            this.animation2 = new Sprite(Game.spriteSheets[spriteId], this.screenX, this.screenY);

            this.animation2.setAnimation(frame, direction);

            if (!this.isFlipped()) {
                this.setFlipped(false);
                return;
            }
            this.setFlipped(true);

        } catch (Exception exception) {
        }
    }
}
