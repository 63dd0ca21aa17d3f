/*
 * Loads one level's tile grid and sprite list from a resource section and draws them through a
 * scrolling camera. Tiles are painted into a static 176×224 off-screen image that holds the 11×14
 * window as a ring, each map tile going to slot (col % 11, row % 14). Scrolling therefore redraws
 * only the newly exposed column or row, and render blits the image four times to unroll the ring.
 * readTypes must run before loadLevel, which sizes its arrays by typeCount, and scrollTo fills the
 * whole buffer. Sprites are drawn over the tiles, with the player slotted in by row order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片地图的加载器/渲染器/碰撞器。 - 逻辑视图：每次 11×14 瓦片（176×224） - 物理视图：默认为 13×13 瓦片（208×208）
 */
public final class TileMap {

	public GameScreen game;// 游戏流程控制
	public byte[] tileIds;// 瓦片索引
	public byte[] tileFlags;// 瓦片在图块组内的序号
	public int pixelWidth;// 地图的像素宽
	public int pixelHeight;// 高
	private static Image screen;// 用离屏图像作为画布
	private static Graphics screenGraphics;// 离屏画布的独立图形环境
	public static Image tileset;// 地砖风格
	public int scrollX;// 相机左上角的位置
	public int scrollY;
	// 相机
	public int viewWidth;// 相机大小
	public int viewHeight;// 高
	public int offsetX;// 屏幕偏移
	public int offsetY;
	public int viewCol;// 相机左上角的列
	public int viewRow;// 行
	public int fillColor;// 背景色
	public int cursorX;// 地图的选择器
	public int cursorY;
	// 精灵
	public int spriteCount;
	public byte[] spriteX;
	public byte[] spriteY;
	public byte[] spriteKind;
	public byte[] spriteFacing;
	// 资源类型
	private byte[] hasImage;// 决定是否加载该类型的图像
	public int typeCount;
	private byte[] typeW;// 尺寸
	private byte[] typeH;
	private byte[] typeOffX;// 偏移量
	private byte[] typeOffY;
	public Image[] typeImages;
	// 控制
	public int levelIndex;
	public boolean playerPending;
	
	/**
	 * Static, so the dimensions loadLevel reads are shared by every instance.
	 */
	public static int mapCols = 13;// 地图的物理列数
	public static int mapRows = 13;// 地图的物理行数
	public TileMap(GameScreen game) {
		super();
		this.levelIndex = 0;
		this.fillColor = 0;
		this.playerPending = true;
		this.scrollX = 0;
		this.scrollY = 0;
		this.game = game;
		this.viewWidth = 176;
		this.viewHeight = 224;
		this.offsetX = 0;
		this.offsetY = -2;
		this.cursorX = 0;
		this.cursorY = 0;
		// 绑定离屏画布，并绑定画布专属独立的图像环境
		screen = Image.createImage(this.viewWidth, this.viewHeight);
		screenGraphics = screen.getGraphics();
	}

	private boolean inView(int col, int row) {
		// True only for tiles inside the 11×14 window whose top-left tile is (viewCol, viewRow);
		// no other tile is drawn into the buffer.
		return col >= (this.viewCol)
				&& row >= (this.viewRow)
				&& col < (this.viewCol + 11)
				&& row < (this.viewRow + 14)
				&& contains(col, row, this.viewCol, this.viewRow,
						11, 14);
	}

	public final void scrollTo(int px, int py) {
		// The camera starts at tile (px, py), but it is clamped so it never shows past the map's
		// edge. The window's first column and row are clamped the same way before the full 11×14
		// window is redrawn.
		this.scrollX = px * 16;
		this.scrollY = py * 16;
		int cols = clamp(px, 0, mapCols - 11);
		int rows = clamp(py, 0, mapRows - 14);
		this.viewCol = cols;
		this.viewRow = rows;
		this.scrollX = clamp(this.scrollX, 0, this.pixelWidth - this.viewWidth);
		this.scrollY = clamp(this.scrollY, 0, this.pixelHeight
				- this.viewHeight);

		for (int y = 0; y < 14; ++y)
			for (int x = 0; x < 11; ++x)
				drawTile(x + cols, y + rows);

	}

	private void drawTile(int col, int row) {// 绘制瓦片
		if (!inView(col, row))
			return;

		// tileId × 8 + flag indexes a tileset eight tiles wide: id 3 with flag 5 gives 29, taken
		// from x 80, y 48. A result of -1 means outside the map and is filled with the background
		// colour.
		int idx = tileAt(col, row);
		// This is the ring slot, so the column that scrolled out is reused by the one coming in.
		int colsClipped = col % 11;
		int rowsClipped = row % 14;
		if (idx == -1) {
			screenGraphics.setColor(this.fillColor);
			screenGraphics.fillRect(colsClipped * 16, rowsClipped * 16, 16,
					16);
		} else {
			int sx = (idx & 7) * 16;
			int sy = (idx >> 3) * 16;
			GameScreen.drawClippedImage(screenGraphics, tileset,
					colsClipped * 16, rowsClipped * 16, sx, sy, 16, 16);
		}
	}

	public final void render(Graphics g, boolean drawSprites) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setClip(this.offsetX, this.offsetY, this.viewWidth, this.viewHeight);
		// dx and dy are how far the camera has moved past the window's first tile, zero or
		// negative, and moveX/moveY locate that tile inside the ring. With viewCol 3, moveX is 48
		// and maskSizeX is 128. The first blit puts ring columns 3–10 (map columns 3–10) at dx.
		// Copies shifted by 128 px put ring columns 0–2 (map columns 11–13) right after them, and
		// the other draws cover the same wrap vertically and diagonally.
		int baseCol = this.viewCol * 16;
		int baseRow = this.viewRow * 16;
		int dx = baseCol - this.scrollX;
		int dy = baseRow - this.scrollY;
		int maskMoveX = this.viewCol % 11;
		int maskMoveY = this.viewRow % 14;
		int maskSizeX = (11 - maskMoveX) * 16;
		int maskSizeY = (14 - maskMoveY) * 16;
		int moveX = maskMoveX * 16;
		int moveY = maskMoveY * 16;
		g.drawImage(screen, this.offsetX + dx - moveX, this.offsetY + dy
				- moveY, 20);
		g.drawImage(screen, this.offsetX + dx + maskSizeX, this.offsetY + dy
				+ maskSizeY, 20);
		g.drawImage(screen, this.offsetX + dx - moveX, this.offsetY + dy
				+ maskSizeY, 20);
		g.drawImage(screen, this.offsetX + dx + maskSizeX, this.offsetY + dy
				- moveY, 20);
		g.setClip(0, 0, 176, 220);

		// playerPending means the player is not yet drawn this frame. Either flushPending or the
		// check below draws the player exactly once.
		this.playerPending = true;
		g.setClip(0, 0, 176, 220);
		if (drawSprites) {
			this.drawSprites(g);
			if (this.playerPending) {
				this.game.player.drawPlayer(g);
			}
		}
	}

	public final void readTypes(DataInputStream ns) {
		try {
			// For each type the stream holds width and height in tiles, which isWalkable uses as a
			// sprite's footprint, then x and y pixel offsets, which drawSprites uses. All four are
			// signed bytes.
			this.typeCount = ns.readUnsignedByte();
			this.typeW = new byte[this.typeCount];
			this.typeH = new byte[this.typeCount];
			this.typeOffX = new byte[this.typeCount];
			this.typeOffY = new byte[this.typeCount];

			for (int index = 0; index < this.typeCount; ++index) {
				this.typeW[index] = ns.readByte();
				this.typeH[index] = ns.readByte();
				this.typeOffX[index] = ns.readByte();
				this.typeOffY[index] = ns.readByte();
			}
		} catch (Exception e) {
		}

	}

	public final void loadLevel(int levelIndex) {
		this.levelIndex = levelIndex;
		// Level n is read from section n + 100 of the map resources, with rows before columns.
		DataInputStream ns = this.game.mapResources.openSection(levelIndex + 100);

		this.tileIds = null;
		this.hasImage = null;
		this.spriteX = null;
		this.spriteY = null;
		this.spriteKind = null;
		this.spriteFacing = null;

		try {
			mapRows = ns.readUnsignedByte();
			mapCols = ns.readUnsignedByte();
			
			this.pixelWidth = mapCols * 16;
			this.pixelHeight = mapRows * 16;
			this.tileIds = new byte[mapRows * mapCols];
			this.tileFlags = new byte[mapRows * mapCols];
			ns.readFully(this.tileIds);
			ns.readFully(this.tileFlags);
			this.hasImage = new byte[this.typeCount];

			for (int index = 0; index < this.typeCount; ++index) {
				this.hasImage[index] = ns.readByte();
			}

			this.spriteCount = ns.readInt();
			this.spriteX = new byte[this.spriteCount];
			this.spriteY = new byte[this.spriteCount];
			this.spriteKind = new byte[this.spriteCount];
			this.spriteFacing = new byte[this.spriteCount];

			for (int index = 0; index < this.spriteCount; ++index) {
				this.spriteX[index] = ns.readByte();
				this.spriteY[index] = ns.readByte();
				this.spriteKind[index] = ns.readByte();
				this.spriteFacing[index] = ns.readByte();
			}

			this.typeImages = null;
			// Slot i holds the facing-0 image of type i, and slot i + 50 holds the image used for
			// any other facing.
			this.typeImages = new Image[this.typeCount + 50];
		} catch (Exception e) {
		}

		this.game.mapResources.close();

		for (int index = 0; index < this.typeCount; ++index) {
			// Only types flagged 1 in this level get images loaded, both variants at once.
			if (this.hasImage[index] == 1) {
				this.typeImages[index] = this.game.mapResources
						.getImage(index);
				this.typeImages[index + 50] = this.game.mapResources
						.getImage(index + 50);
			}
		}

		this.game.player.activateEvent(-1);
	}

	private void drawSprites(Graphics g) {
		for (int i = 0; i < this.spriteCount; ++i) {
			int sx = this.spriteX[i];
			int sy = this.spriteY[i];
			int type;
			if ((type = this.spriteKind[i]) >= 0) {
				// The player is drawn before the first sprite that lies after the player's tile in
				// row order, so sprites further down overlap the player.
				this.flushPending(g, sx, sy);
				int worldY = (this.spriteY[i] << 4) - this.typeOffY[type];
				int worldX;
				// Facing 1 aligns the image's right side. At x 4, width 40 and offset 8 it starts
				// at 64 − 40 + 8 + 16 = 48, while facing 0 starts at 64 − 8 = 56.
				if (this.spriteFacing[i] == 1) {
					worldX = (this.spriteX[i] << 4)
							- this.typeImages[type].getWidth()
							+ this.typeOffX[type] + 16;
				} else {
					worldX = (this.spriteX[i] << 4)
							- this.typeOffX[type];
				}

				int screenX = this.toScreenX(worldX);
				int screenY = this.toScreenY(worldY);
				// Sprites whose top-left is 30 px or more off the left or top edge, or beyond the
				// right or bottom edge, are not drawn. The 2 px lift matches the map's offsetY of
				// -2.
				if (screenX > -30 && screenX < 176 && screenY > -30
						&& screenY < 220) {
					if (this.spriteFacing[i] == 0) {
						g.drawImage(this.typeImages[type], screenX,
								screenY - 2, 20);
					} else {
						g.drawImage(this.typeImages[type + 50], screenX,
								screenY - 2, 20);
					}
				}
			}
		}

	}

	// 玩家位于该精灵之前时，先画玩家
	private void flushPending(Graphics g, int col, int row) {
		if (this.playerPending) {
			int pX = this.game.player.pixelX >> 4;
			int pY = this.game.player.pixelY >> 4;
			// Player pixels become tiles by >> 4. At (40, 80) the player is on tile (2, 5), so a
			// sprite on (3, 5) or on any row below 5 triggers the draw.
			if (row > pY || pY == row && col > pX) {
				this.game.player.drawPlayer(g);
				this.playerPending = false;
			}
		}

	}

	private void shiftRight() {
		// Stops once the window's right edge is the map's last column. The new rightmost column is
		// drawn into the ring slot the old leftmost one used.
		if (this.viewCol != mapCols - 11) {
			++this.viewCol;

			for (int y = 0; y < 14; ++y)
				this.drawTile(this.viewCol + 11 - 1, y + this.viewRow);
		}
	}

	private void scrollHorizontal(int deltaX) {
		this.scrollX += deltaX;
		this.scrollX = clamp(this.scrollX, 0, this.pixelWidth - this.viewWidth);
		// At most one column shifts per call, so steps of 16 px or less keep the window covering
		// the camera.
		if (this.scrollX < this.viewCol * 16) {
			this.shiftLeft();
		}

		if (this.scrollX + this.viewWidth > (this.viewCol + 11) * 16) {
			this.shiftRight();
		}

	}

	private void scrollVertical(int deltaY) {
		this.scrollY += deltaY;
		this.scrollY = clamp(this.scrollY, 0, this.pixelHeight - this.viewHeight);
		if (this.scrollY < this.viewRow * 16) {
			this.shiftUp();
		}

		if (this.scrollY + this.viewHeight > (this.viewRow + 14) * 16) {
			this.shiftDown();
		}

	}

	private void shiftLeft() {
		if (this.viewCol != 0) {
			--this.viewCol;

			for (int y = 0; y < 14; ++y)
				this.drawTile(this.viewCol, y + this.viewRow);
		}

	}

	private void shiftUp() {
		if (this.viewRow != 0) {
			--this.viewRow;

			for (int x = 0; x < 11; ++x)
				this.drawTile(this.viewCol + x, this.viewRow);

		}
	}

	private void shiftDown() {
		if (this.viewRow != mapRows - 14) {
			++this.viewRow;

			for (int x = 0; x < 11; ++x)
				this.drawTile(this.viewCol + x, 13 + this.viewRow);

		}
	}

	private int tileAt(int x, int y) {
		if (x < 0)
			return -1;
		if (y < 0)
			return -1;
		if (x >= mapCols)
			return -1;
		if (y >= mapRows)
			return -1;
		int tIdx = this.tileIds[x + y * mapCols] & 127;
		byte flag = this.tileFlags[x + y * mapCols];
		return tIdx * 8 + flag;
	}

	public final void moveCursor(int direction) {
		switch (direction) {
		case -4:
		case 54:
			++this.cursorX;
			if (this.cursorX > mapCols - 1) {
				this.cursorX = mapCols - 1;
			}

			// The view follows only when the cursor is 9 or more columns into the 11-column window
			// and at least 3 columns from the map's right edge. From viewCol 0, cursorX 9 scrolls
			// 16 px: scrollX + 176 = 192 passes 176, shiftRight makes viewCol 1, and the loop
			// ends.
			if (mapCols - this.cursorX > 2) {
				while (this.cursorX - this.viewCol >= 9) {
					this.scrollHorizontal(16);
				}
			}
			break;
		case -2:
		case 56:
			++this.cursorY;
			if (this.cursorY > mapRows - 1) {
				this.cursorY = mapRows - 1;
			}

			if (mapRows - this.cursorY > 2) {
				// The same rule applies downward, at 12 rows into the 14-row window.
				while (this.cursorY - this.viewRow >= 12) {
					this.scrollVertical(16);
				}
			}
			break;
		case -3:
		case 52:
			--this.cursorX;
			if (this.cursorX < 0) {
				this.cursorX = 0;
			}

			// Moving left or up keeps 2 tiles between the cursor and the window edge, unless the
			// cursor is within 2 tiles of the map edge.
			if (this.cursorX >= 2) {
				while (this.cursorX - this.viewCol < 2) {
					this.scrollHorizontal(-16);
				}
			}
			break;
		case -1:
		case 50:
			--this.cursorY;
			if (this.cursorY < 0) {
				this.cursorY = 0;
			}

			if (this.cursorY >= 2) {
				while (this.cursorY - this.viewRow < 2) {
					this.scrollVertical(-16);
				}
			}
			break;
		default:
			break;
		}

	}

	private static int clamp(int value, int lo, int hi) {
		if (value < lo) {
			return lo;
		} else {
			return value > hi ? hi : value;
		}
	}

	/**
	 * Half-open test of (x0, y0) against the rectangle at (x1, y1) that is x2 wide and y2 high.
	 */
	private static boolean contains(int x0, int y0, int x1, int y1, int x2, int y2) {
		if (x0 < x1) {
			return false;
		} else if (y0 < y1) {
			return false;
		} else if (x0 >= x1 + x2) {
			return false;
		} else {
			return y0 < y1 + y2;
		}
	}

	public final int toScreenX(int worldX) {
		return worldX - this.scrollX;
	}

	public final int toScreenY(int worldY) {
		return worldY - this.scrollY;
	}

	public final boolean isWalkable(int mapX, int mapY) {
		// A tile is blocked outside the map, where the player has a trigger, or inside any
		// sprite's typeW × typeH footprint starting at its (x, y). A type 2 wide and 1 high at (4,
		// 6) blocks (4, 6) and (5, 6). Otherwise the tile id, masked to 7 bits, indexes the
		// player's passable table, where nonzero means walkable.
		if (mapX < mapCols && mapY < mapRows) {
			if (mapX >= 0 && mapY >= 0) {
				if (this.game.player.findTrigger(mapX, mapY) >= 0) {
					return false;
				} else {
					for (int i = 0; i < this.spriteCount; ++i) {
						if (this.spriteKind[i] >= 0) {
							int w = this.typeW[this.spriteKind[i]];
							int h = this.typeH[this.spriteKind[i]];

							for (int dx = 0; dx < w; ++dx)
								for (int dy = 0; dy < h; ++dy)
									if (mapX == dx + this.spriteX[i]
											&& mapY == dy
													+ this.spriteY[i]) {
										return false;
									}
						}
					}

					if (this.game.player.passable[this.tileIds[mapY * mapCols + mapX] & 127] != 0) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
