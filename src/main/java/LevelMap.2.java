    /**
     * One map object with up to four boxes, each stored as left, top, right, bottom in 1/256-pixel
     * units: index 0 altBounds, 1 bounds2, 2 bounds3, 3 bounds. Positions pixelX and posY use the
     * same units, since they are shifted right 8 to get pixels.
     */
    class LevelMap {

        int state;
        int prevState;
        int kind;
        int pixelX;
        int posY;
        int frameIndex;
        int speed;
        int health;
        int offsetY;
        int mode;
        private int delay;
        int flags;
        int params[];
        int bounds[] = new int[4];
        int bounds2[];
        int bounds3[];
        int altBounds[];
        /**
         * Shared by every instance; 1000 slots.
         */
        public static Particle[] pool = new Particle[1000];
        Sprite animation2;
        Sprite bodySprite;
        Sprite effectSprite;
        TextRenderer renderer;
        LevelMap target;
        LevelMap leader;
        private static boolean boundsDirty;
        /**
         * Twenty entries of one four-value box each.
         */
        private static int[][] boundsHistory = new int[20][4];
        Particle animation;
        public Particle currentFrame;
        private boolean active = true;

        private static int fillA = 0;
        private static int defaultSize = 32;


                 /**
                  * Refreshes the box chosen by index (0 to 3) from the current position, params
                  * and sprite frame.
                  */
                 final void updateBounds(int index) {
                 	// Kinds listed here never reach the sprite path below; their boxes come from
                 	// params, and only kinds that set a given index are updated by it. The same
                 	// branch is taken for any kind when there is no sprite or no renderer.
                 	if (animation2 == null || animation2.getRenderer() == null ||
                        kind == 26 || kind == 9 || kind == 10 || kind == 109 || kind == 110 ||
                        kind == 112 || kind == 113 || kind == 114 || kind == 35 || kind == 16 ||
                        kind == 36 || kind == 33 || kind == 34 || kind == 40 || kind == 42 || kind == 43) {
                 		// no sprite, or a kind whose boxes come from its params
                 		if (kind == 100) {
                			bounds = Game.copyArray(bounds);
                 			bounds[0] = pixelX;
                 			bounds[1] = posY;
                 			bounds[2] = (pixelX + (params[1] << 8));
                 			bounds[3] = (posY + (params[2] << 8));
                 			return;
                 		}
                 		else if (kind == 104) {
	                 		bounds[0] = pixelX;
		                 	bounds[1] = posY;
		                 	bounds[2] = (pixelX + (params[0] << 8));
		                 	bounds[3] = (posY + (params[1] << 8));
		                 	// Two 20-pixel corner squares (20 << 8 = 5120). params[3] == 1 takes
		                 	// bottom-left and top-right; any other value takes top-left and
		                 	// bottom-right.
		                 	if (kind == 104 && params[2] == 2) {
		                 		altBounds = Game.copyArray(altBounds);
		                 		bounds2 = Game.copyArray(bounds2);
		                 		if (params[3] == 1) {
		                 			altBounds[0] = bounds[0];
		                     		altBounds[1] = (bounds[3] - (20 << 8));
		                     		altBounds[2] = (bounds[0] + (20 << 8));
		                     		altBounds[3] = (bounds[3]);
		                     		bounds2[0] = (bounds[2] - (20 << 8));
		                     		bounds2[1] = (bounds[1]);
		                     		bounds2[2] = (bounds[2]);
		                     		bounds2[3] = (bounds[1] + (20 << 8));
		                 		}
		                 		else {
		                 			altBounds[0] = bounds[0];
		                     		altBounds[1] = bounds[1];
		                     		altBounds[2] = (bounds[0] + (20 << 8));
		                     		altBounds[3] = (bounds[1] + (20 << 8));
		                     		bounds2[0] = (bounds[2] - (20 << 8));
		                     		bounds2[1] = (bounds[3] - (20 << 8));
		                     		bounds2[2] = (bounds[2]);
		                     		bounds2[3] = (bounds[3]);
		                 		}
		                 	}
                 		}
                 		else if (kind == 108) {
                 			bounds[0] = pixelX + (params[2] << 8);
		                 	bounds[1] = posY + (params[3] << 8);
		                 	// Main box is inset by params[2], params[3] with size params[4],
		                 	// params[5]; bounds2 covers the full params[0] by params[1] area from
		                 	// the origin.
		                 	bounds[2] = pixelX + (((params[2] + params[4]) << 8));
		                 	bounds[3] = posY + (((params[3] + params[5]) << 8));

		                 	bounds2 = Game.copyArray(bounds2);
		                 	bounds2[0] = pixelX;
		                	bounds2[1] = posY;
		                 	bounds2[2] = (pixelX + (params[0] << 8));
		                 	bounds2[3] = (posY + (params[1] << 8));
                 		}
                 		else if (kind == 103) {
	                 		bounds[0] = pixelX;
		                 	bounds[1] = posY;
		                 	bounds[2] = (pixelX + (params[2] << 8));
		                 	bounds[3] = (posY + (params[3] << 8));
                 		}
                 		else if (kind == 9) {
                 			bounds[0] = (pixelX + (params[8] << 8));
                 			bounds[1] = (posY + (params[9] << 8));
                 			bounds[2] = (bounds[0] + (params[1] << 8));
                 			bounds[3] = (bounds[1] + (params[2] << 8));
                 		}
                 		else if (kind == 34) {
                 			bounds[0] = pixelX + (params[1] << 8);
		                 	bounds[1] = posY + (params[2] << 8);
		                 	bounds[2] = bounds[0] + (params[3] << 8);
		                 	bounds[3] = bounds[1] + (params[4] << 8);
                 		}
                 		else if (kind == 10) {
                 			bounds[0] = (pixelX);
                 			bounds[1] = (posY);
                 			bounds[2] = (pixelX + (params[1] << 8));
                 			bounds[3] = (posY + (params[2] << 8));
                 		}
                 		else if (kind == 2) {
                 			if (params[0] == 13) {
		                 		bounds[0] = (pixelX - (10 << 8));
			                 	bounds[1] = (posY - (10 << 8));
			                 	bounds[2] = (pixelX + (10 << 8));
			                 	bounds[3] = (posY + (10 << 8));
		                 	}
		                 	else if (params[0] == 7) {
		                 		altBounds = Game.copyArray(altBounds);
				                 altBounds[0] = (pixelX - (10 << 8));
				                 altBounds[1] = (posY - (10 << 8));
				                 altBounds[2] = (pixelX + (10 << 8));
				                 altBounds[3] = (posY + (10 << 8));
		                 	}
		                 	if (params[0] != 3 && params[0] != 4 && params[0] != 5) {
		                 		// fillRegion gives x, y, width, height in pixels. Without a body
		                 		// sprite or renderer the offsets stay 0 and altBounds keeps the
		                 		// values copyArray returned.
		                 		if (params[0] == 29 && index == 0) {
		                 			altBounds = Game.copyArray(altBounds);
						                int offsetX = 0;
						                int offsetY = 0;

					                	if (bodySprite != null) {
					                		TextRenderer renderer = bodySprite.getRenderer();
					                		if (renderer != null) {
					                			int id = bodySprite.getPosX();
					               				int spriteIndex = bodySprite.getPosY();
							                	renderer.fillRegion(id, spriteIndex, 0, altBounds, 0);
					                			offsetX = renderer.getOffsetX(id, spriteIndex);
							                	offsetY = renderer.getOffsetY(id, spriteIndex);
							                }
						                }

						               	altBounds[0] = (pixelX + ((altBounds[0] + offsetX) << 8));
				                 		altBounds[1] = (posY + ((altBounds[1] + offsetY) << 8));
				                 		// altBounds[0] is already absolute and shifted here, so
				                 		// adding the shifted width yields the right edge.
				                 		altBounds[2] = (altBounds[0] + ((altBounds[2]) << 8));
				                 		altBounds[3] = (altBounds[1] + ((altBounds[3]) << 8));
		                 			}
							    }
						 		else if (bodySprite != null) {
				                	int id = bodySprite.getPosX();
				               		int spriteIndex = bodySprite.getPosY();
				               		applyBounds(bodySprite.getRenderer(), bounds, id, spriteIndex, pixelX, posY, flags & 1);
				                }
                		}
                 		else if (kind == 106) {
		                	// 5120 is 20 << 8 and 40960 is 160 << 8, giving a 40 by 320 pixel box
		                	// centred on the position.
		                	bounds[0] = pixelX - 5120;
		                 	bounds[1] = posY - 40960;
		                 	bounds[2] = pixelX + 5120;
		                 	bounds[3] = posY + 40960;
                 		}
	                 	else if (kind == 107) {
                 			bounds[0] = pixelX;
		                 	bounds[1] = posY;
		                 	bounds[2] = pixelX + (params[1] << 8);
		                 	bounds[3] = posY + (params[2] << 8);
                 		}
                 		else if (kind == 26) {
			                 bounds[0] = pixelX + (params[2] << 8);
			                 bounds[1] = posY + (params[3] << 8);
			                 bounds[2] = bounds[0] + (params[4] << 8);
			                 bounds[3] = bounds[1] + (params[5] << 8);
		                 }
		                 else if (kind == 109) {
		                 	bounds2 = Game.copyArray(bounds2);
			                 bounds2[0] = pixelX + (params[1] << 8);
			                 bounds2[1] = posY + (params[2] << 8);
			                 bounds2[2] = bounds2[0] + (params[3] << 8);
			                 bounds2[3] = bounds2[1] + (params[4] << 8);
		                 	
		                 	// Copied element by element, so bounds and bounds2 stay separate
		                 	// arrays with equal values.
		                 	bounds[0] = bounds2[0];
		                 	bounds[1] = bounds2[1];
		                 	bounds[2] = bounds2[2];
		                 	bounds[3] = bounds2[3];
                 		}
                 		else if (kind == 110 || kind == 112) {
		                 	bounds2 = Game.copyArray(bounds2);
		                	bounds2[0] = pixelX;
		                	bounds2[1] = posY;
		                 	bounds2[2] = (pixelX + (params[0] << 8));
		                 	bounds2[3] = (posY + (params[1] << 8));
		                 	
		                 	bounds[0] = bounds2[0];
		                 	bounds[1] = bounds2[1];
		                 	bounds[2] = bounds2[2];
		                 	bounds[3] = bounds2[3];
                 		}
                 		else if (kind == 113) {
		                 	bounds[0] = (pixelX);
		                 	bounds[1] = (posY);
		                 	bounds[2] = (pixelX + (params[0] << 8));
		                 	bounds[3] = (posY + (params[1] << 8));
                 		}
                 		else if (kind == 114) {
		                 	bounds[0] = (pixelX);
		                 	bounds[1] = (posY);
		                 	bounds[2] = (pixelX + (params[0] << 8));
		                 	bounds[3] = (posY + (params[1] << 8));
                 		}
                 		else if (kind == 35) {
		                 	bounds[0] = (pixelX);
		                 	bounds[1] = (posY);
		                 	bounds[2] = (pixelX + (params[0] << 8));
		                 	bounds[3] = (posY + (params[1] << 8));
                 		}
                 		else if (kind == 36) {
		                 	if (index == 3) {
			                 	updateOffsets();
					            int id = getSpriteId();
					            int spriteIndex = getSpriteIndex();
					            applyBounds(animation2.getRenderer(), bounds, id, spriteIndex, pixelX, posY, flags & 1);
			                }
	                 		if (index == 1) {
			                 	bounds2 = Game.copyArray(bounds2);
			                 	bounds2[0] = pixelX + (params[3] << 8);
			                 	bounds2[1] = posY + (params[4] << 8);
			                 	bounds2[2] = bounds2[0] + (params[5] << 8);
			                 	bounds2[3] = bounds2[1] + (params[6] << 8);
	                 		}
                 		}
                 		else if (kind == 33) {
		                 	if (index == 3) {
			                 	bounds[0] = (pixelX);
				                 bounds[1] = (posY);
				                 bounds[2] = (pixelX + (params[3] << 8));
				                 bounds[3] = (posY + (params[4] << 8));
			                }
                 		}
                 		else if (kind == 40) {
                 			if (index == 3) {

			                 	final TextRenderer renderer = animation2.getRenderer();
				                // Uses frame 0 of the cell for animation2's posX, whatever the
				                // current frame.
				                int cell = renderer.getCellIndex(animation2.getPosX(), 0);
				                int x = renderer.getCellX(cell);
				                int y = renderer.getCellY(cell);
				                int width = renderer.getCellWidth(cell);
				                int height = renderer.getCellHeight(cell);
				                int x2 = x + width;
				                int y2 = y + height;

				                bounds[0] = (pixelX + (x << 8));
				                bounds[1] = (posY + (y << 8));
				                bounds[2] = (pixelX + (x2 << 8));
				                bounds[3] = (posY + (y2 << 8));
				            }
				            else if (index == 0) {
				            	altBounds = Game.copyArray(altBounds);
				            	altBounds[0] = (pixelX + (params[2] << 8));
			                	altBounds[1] = (posY + (params[3] << 8));
			                	altBounds[2] = (pixelX + (params[2] << 8)) + (params[4] << 8);
			                 	altBounds[3] = (posY + (params[3] << 8)) + (params [5] << 8);   
				            }
				            else if (index == 1) {
				            	bounds2 = Game.copyArray(bounds2);
				            	bounds2[0] = (pixelX + (params[6] << 8));
			                	bounds2[1] = (posY + (params[7] << 8));
			                	bounds2[2] = (pixelX + (params[6] << 8)) + (params[8] << 8);
			                 	bounds2[3] = (posY + (params[7] << 8)) + (params [9] << 8);   
				            }
                 		}
                 		else if (kind == 42) {
		                 	if (index == 3) {
			                 	bounds[0] = (pixelX + (params[2] << 8));
				                bounds[1] = (posY + (params[3] << 8));
				                bounds[2] = bounds[0] + (params[4] << 8);
				                bounds[3] = bounds[1] +  (params[5] << 8);
			                }
		                 }
		                 else if (kind == 43) {
		                 	if (index == 3) {
			                 	bounds[0] = (pixelX - (5));
				                bounds[1] = (posY - (5));
				                bounds[2] = (pixelX + (5));
				                bounds[3] = (posY + (5));
			                }
		                 }
		                 else if (kind == 21) {
			                if (index == 3) {
			                    bounds[0] = (pixelX - (10 << 8));
			                    bounds[1] = (posY - (10 << 8));
			                    bounds[2] = (pixelX + (10 << 8));
			                    bounds[3] = (posY + (10 << 8));
		                    }
		                }
                 		// Keeps the listed kinds out of the sprite path, even when no case above
                 		// wrote anything.
                 		return;
                 	}

                 	updateOffsets();
	                int id = getSpriteId();
		            int spriteIndex = getSpriteIndex();
		            int frames = getFrameCount();

			        // First pass only prepares the target array, so the frame check below sees a
			        // prepared box for every valid index. Any index outside 0 to 3 returns here
			        // with nothing changed.
			        switch (index) {
		                case 0:
		                	altBounds = Game.copyArray(altBounds);
		                	break;
		                case 1:
		                	bounds2 = Game.copyArray(bounds2);
		                	break;
		                case 2:
		                	bounds3 = Game.copyArray(bounds3);
		                	break;
		                case 3:
		                	Game.clearArray(bounds);
		                	break;
		                default:
		                	return;
		            }

                 	// On a bad id or frame the selected box is not recomputed: boxes 0 to 2 keep
                 	// what copyArray returned, box 3 keeps what clearArray left.
                 	if (id < 0 || spriteIndex < 0 || spriteIndex > (frames - 1)) {
                 		return;
                 	}

			        switch (index) {
		                case 0:
		                	// With bullets active, kind 0 mirrors its target's box, so target must
		                	// be set here. The four ints are copied rather than sharing the array.
		                	if (kind == 0 && Game.player.fireBullets()) {
		                		target.updateBounds(0);
			                 	System.arraycopy(target.altBounds, 0, altBounds, 0, 4);

								break;
			                }
			                else if (kind == 11) {
			                	altBounds[0] = pixelX - (19 << 8);
			                	altBounds[1] = posY - (14 << 8);
			                	altBounds[2] = pixelX + (19 << 8);
			                	altBounds[3] = posY + (14 << 8);
			                	break;
			                }

			                computeBounds(animation2, id, spriteIndex, 0, altBounds, flags & 7);
							break;
		              	case 1:
		              		if (kind == 3) {
			                 	bounds2[0] = pixelX + (params[2] << 8);
			                 	bounds2[1] = posY + (params[3] << 8);
			                 	bounds2[2] = bounds2[0] + (params[4] << 8);
			                 	bounds2[3] = bounds2[1] + (params[5] << 8);
		                 		break;
	                 		}
	                  		if (kind == 0 && Game.player.fireBullets()) {
			                 	target.updateBounds(1);
			                 	System.arraycopy(target.bounds2, 0, bounds2, 0, 4);

								break;
			                }
		                	computeBounds(animation2, id, spriteIndex, 1, bounds2, flags & 7);
							break;
		              	case 2:
		              		if (kind == 0 && Game.player.fireBullets()) {
		              			LevelMap source = null;
			                 	computeBounds(source.animation2, source.animation2.getPosX(), source.animation2.getPosY(), 2, bounds3, flags & 7);
			                 	break;
			                }
			                computeBounds(animation2, id, spriteIndex, 2, bounds3, flags & 7);
			                break;
		              	case 3:
		                 	if (kind == 0 && Game.player.fireBullets()) {
			                 	target.updateBounds(3);
			                 	System.arraycopy(target.bounds, 0, bounds, 0, 4);
								break;
			                }
			                else if (kind == 24) {
			                	applyBounds(animation2.getRenderer(), bounds, id, spriteIndex, pixelX, posY, flags & 1);
			                	if (isStanding()) {
				                	bounds[3] += params[9] << 8;
				                	bounds[0] -= 40 << 8;
				                	bounds[2] += 40 << 8;
			                	}
			                	else if (isGuarding()) {
			                		if (!hasFlag(1)) {
			                			bounds[2] += params[9] << 8;
			                		} else {
			                			bounds[0] -= params[9] << 8;
			                		}
				                	bounds[1] -= 40 << 8;
				                	bounds[3] += 40 << 8;
			                	}
			                	break;			                }
	            			applyBounds(animation2.getRenderer(), bounds, id, spriteIndex, pixelX, posY, flags & 1);
			                break;
		            }
            }

			/**
			 * Builds one box from the sprite sheet's hit region number index of the current cell.
			 * fillRegion yields x, y, width, height in whole pixels; they are made absolute,
			 * turned into corners, then shifted left 8 to sub-pixel units. If the cell has no more
			 * than index regions, bounds is returned unchanged.
			 */
			private void computeBounds(Sprite animation, int id, int spriteIndex, int index, int[] bounds, int mask) {
				final TextRenderer renderer = animation.getRenderer();
				int cell = renderer.getCellIndex(id, spriteIndex);

				if (renderer.getCellFrames(cell) <= index) {
					return;
				}

            	renderer.fillRegion(id, spriteIndex, index, bounds, mask & 7);
	            // health and offsetY are added after the >> 8, so their low 8 bits never move the
	            // box.
	            bounds[0] += (health >> 8);
	            bounds[1] += (offsetY >> 8);
	            // Percent scale applies to kind 0 only when params[29] is set and not 100. With
	            // params[29] = 50, region x = -20, width = 40 and pixelX >> 8 = 300, left becomes
	            // -10 + 300 = 290 and right 20 + 290 = 310. For index 2 the last two values are
	            // left as scaled-free sizes, not corners.
	            if (kind == 0 && params[29] > 0 && params[29] != 100) {
	            	// scaled by params[29] percent
	            	bounds[0] = (bounds[0] * params[29]) / 100 + (pixelX >> 8);
	            	bounds[1] = (bounds[1] * params[29]) / 100 + (posY >> 8);
	            	if (index != 2) {
	               		bounds[2] = (bounds[2] * params[29]) / 100 + bounds[0];
		            	bounds[3] = (bounds[3] * params[29]) / 100 + bounds[1];
	            	}
	            } else {
	            	bounds[0] += (pixelX >> 8);
	            	bounds[1] += (posY >> 8);
	               bounds[2] += bounds[0];
        		   bounds[3] += bounds[1];
	            }
	            bounds[0] <<= 8;
	            bounds[1] <<= 8;
	            bounds[2] <<= 8;
	            bounds[3] <<= 8;
			}

			/**
			 * fillBounds gets the position in whole pixels; the result is shifted back to
			 * 1/256-pixel units, so the position's fractional part is dropped.
			 */
			private static void applyBounds(TextRenderer renderer, int[] bounds, int id, int spriteIndex, int pixelX, int posY, int mask) {
				renderer.fillBounds(bounds, id, spriteIndex, pixelX >> 8, posY >> 8, mask);

				bounds[0] <<= 8;
	            bounds[1] <<= 8;
	            bounds[2] <<= 8;
	            bounds[3] <<= 8;
			}

			/**
			 * Sum then shift right, which rounds toward negative infinity. Corners 0 and 4096 give
			 * 2048.
			 */
			static int midpointX(int[] bounds) {
				return (bounds[0] + bounds[2]) >> 1;
			}

			static int midpointY(int[] bounds) {
				return (bounds[1] + bounds[3]) >> 1;
			}

			/**
			 * Any index outside 0 to 2 falls back to the main box.
			 */
			final int getCenterX(int index) {
				switch (index) {
					case 0:
						return midpointX(altBounds);
					case 1:
						return midpointX(bounds2);
					case 2:
						return midpointX(bounds3);
					case 3:
						return midpointX(bounds);
					default:
						return midpointX(bounds);
				}
			}

			final int getCenterY(int index) {
				switch (index) {
					case 0:
						return midpointY(altBounds);
					case 1:
						return midpointY(bounds2);
					case 2:
						return midpointY(bounds3);
					case 3:
						return midpointY(bounds);
					default:
						return midpointY(bounds);
				}
			}

			private static boolean isCompatible(int ax, int bx) {
				return Game.isBetween(ax, bx, Game.limit);
			}

			/**
			 * The box is refreshed before testing. For boxes 0 and 1 an all-zero box counts as no
			 * box and never hits; box 3 is tested without that check.
			 */
			final boolean overlapsAny(int index) {
				switch (index) {
					case 0:
						updateBounds(0);
						if (Game.isZero(altBounds)) {
							return false;
						}
						return Game.isWithinAny(altBounds, Game.limit);
					case 1:
						updateBounds(1);
						if (Game.isZero(bounds2)) {
							return false;
						}
						return Game.isWithinAny(bounds2, Game.limit);
					case 3:
						updateBounds(3);
						return Game.isWithinAny(bounds, Game.limit);
					default:
						return false;
				}
			}

			// Rectangle intersection test
			private boolean overlapsRect(int index) {
				switch (index) {
					case 0:
						updateBounds(0);
						if (Game.isZero(altBounds)) {
							return false;
						}
						return Game.overlaps(altBounds, Game.limit);
					case 1:
						updateBounds(1);
						if (Game.isZero(bounds2)) {
							return false;
						}
						return Game.overlaps(bounds2, Game.limit);
					case 3:
						updateBounds(3);
						return Game.overlaps(bounds, Game.limit);
					default:
						return false;
				}
			}

			// Whether angle a lies in the sector of the given direction
			static boolean inDirectionRange(int directionId, int a) {
				switch (directionId) {
					case 0:
						if (a >= 160 && a <= 224) { 
							return true; 
						}
						break;
					case 1:
						if (a >= 192 && a <= 256) { 
							return true; 
						}
						break;
					case 2:
						if ((a >= 0 && a <= 32) || (a >= 224 && a <= 256)) { 
							return true; 
						}
						break;
					case 3:
						if (a >= 0 && a <= 64) { 
							return true; 
						}
						break;
					case 4:
						if (a >= 32 && a <= 96) { 
							return true; 
						}
						break;
					case 5:
						if (a >= 64 && a <= 128) { 
							return true; 
						}
						break;
					case 6:
						if (a >= 96 && a <= 160) { 
							return true; 
						}
						break;
					case 7:
						if (a >= 128 && a <= 192) { 
							return true; 
						}
						break;
				}
				return false;
			}

			/**
			 * True when a is within 64 of the facing angle. For facing up to 64 the lower side
			 * wraps: a >= facing + 192 is facing - 64 + 256. For facing from 128 the upper side
			 * wraps the other way.
			 */
			static boolean isFacing(int dir, int a) {
				int facing;
				if ((facing = getDirectionAngle(dir)) >= 96 && facing <= 160) {
					if (a >= (facing - 64) && a <= (facing + 64)) {
						return true;
					}
				}
				else {
					if (facing <= 64) {
						if (a <= facing + 64 || a >= (facing + 192)) {
							return true;
						}
					}
					else if (facing >= 128) {
						if (a <= (facing - 192) || a >= (facing - 64)) {
							return true;
						}
					}
				}
				return false;
			}

			private boolean isFlipped() {
				if ((flags & 1) != 0) {
					return true;
				}
				return false;
			}

			public static int quadrantOf(int dx, int dy) {
				return toDirectionIndex(GameCanvas.mapToTile(dx, dy));
			}

			/**
			 * Buckets are 32 wide, centred on the direction angles. Edge values go to the first
			 * test that matches, so 208 gives 0 and 16 gives 2. Negative input gives -1, and
			 * anything from 240 up gives 2.
			 */
			public static int toDirectionIndex(int a) {
				final int direction;
				if (a >= 176 && a <= 208) {
					direction = 0;
				}
				else if (a >= 208 && a <= 240) {
					direction = 1;
				}
				else if (a >= 240 || (a >= 0 && a <= 16)) {
					direction = 2;
				}
				else if (a >= 16 && a <= 48) {
					direction = 3;
				}
				else if (a >= 48 && a <= 80) {
					direction = 4;
				}
				else if (a >= 80 && a <= 112) {
					direction = 5;
				}
				else if (a >= 112 && a <= 144) {
					direction = 6;
				}
				else if (a >= 144 && a <= 176) {
					direction = 7;
				}
				else {
					direction = -1;
				}
				return direction;
			}

			// Convert 8-direction to angle
			public static int getDirectionAngle(int dir) {
				// Unknown direction values keep angle 0.
				int angle = 0;

				switch (dir) {
					case 0:
						angle = 192;
						break;
					case 1:
						angle = 224;
						break;
					case 2:
						angle = 0;
						break;
					case 3:
						angle = 32;
						break;
					case 4:
						angle = 64;
						break;
					case 5:
						angle = 96;
						break;
					case 6:
						angle = 128;
						break;
					case 7:
						angle = 160;
						break;
				}

				// random spread of up to 15 around the angle
				if (Game.player.isReady() && Game.player.nextId2 >= 8) {
					angle = Game.randomBetween(angle - 15, angle + 15);
					if (angle < 0) {
						angle = -angle;
					}
					else if (angle > 256) {
						angle -= 256;
					}
				}
				
				return angle;
			}

			/**
			 * Range 0 matches five sprite ids, id to id + 4; range 1 matches three, id to id + 2;
			 * any other range needs an exact match.
			 */
			public final boolean isNear(int id, int range) {
				if (range == 0) {
					if (getSpriteId() >= id && getSpriteId() <= id + 4) {
						return true;
					}
					return false;
				}
				else if (range == 1) {
					if (getSpriteId() >= id && getSpriteId() <= id + 2) {
						return true;
					}
					return false;
				}

				if (getSpriteId() == id) {
					return true;
				}
				return false;
			}

			/**
			 * Compares both objects' bounds2 after refreshing each; a missing object or an
			 * all-zero box is never a hit.
			 */
			private boolean intersectsWith(LevelMap other2, int index) {
				if (other2 == null) {
					return false;
				}

			    updateBounds(1);
			    other2.updateBounds(1);
				
				int[] myBounds = this.bounds2;
				int[] otherBounds = other2.bounds2;

				if (Game.isZero(myBounds) || Game.isZero(otherBounds)) {
					return false;
				}

				if (Game.overlaps(myBounds, otherBounds)) {
					return true;
				}
				else {
					return false;
				}
			}

		}
