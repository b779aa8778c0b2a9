/*
 * Animates one board cell changing state. configure turns grid coordinates into screen pixels and
 * decides whether the effect applies. render, called each frame, waits ten ticks and then steps
 * through a five-entry image sequence. Kind 0 clears the grid cell once drawing starts, and kind 1
 * sets it to 7 when the sequence ends; both raise pendingMove. configure leaves active false, so
 * render draws nothing until active is set elsewhere.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellEffect
{
    private GameCanvas board;
    int pixelX;
    int pixelY;
    private int cellX;
    private int cellY;
    private int kind;
    private int frameCounter;
    boolean idle;
    boolean active;
    // Animation frame order per kind: 0 = opening, 1 = closing
    private int[][] frameTable = new int[][] { { 2, 2, 1, 0, 0 }, { 0, 1, 2, 2, 2 } };
    private int frameIndex;
    
    public CellEffect(final GameCanvas board) {
        this.board = board;
    }
    
    public final void configure(final int x, final int y, final int ignored, final int kind) {
        this.pixelX = x * this.board.rowStepX + y * this.board.cellStepX;
        // Row y is flipped so y = 0 lands lowest: with mapRows 8, y = 0 takes 7 cell steps down.
        this.pixelY = x * this.board.rowStepY + (this.board.mapRows - y - 1) * this.board.cellStepY;
        this.cellX = x;
        this.cellY = y;
        this.active = false;
        this.idle = true;
        this.kind = kind;
        // idle stays true (never animates) unless kind 0 meets an empty cell or kind 1 meets a
        // nonzero one.
        if (this.board.grid[this.cellX][this.cellY] == 0 && kind == 0) {
            this.idle = false;
        }
        if (this.board.grid[this.cellX][this.cellY] != 0 && kind == 1) {
            this.idle = false;
        }
    }
    
    public final void render(final Graphics graphics) {
        if (!this.idle) {
            if (!this.active) {
                return;
            }
            ++this.frameCounter;
            // The sound can start only on tick 10, and only if stateFlags[7] is zero after the
            // refresh.
            if (this.frameCounter == 10) {
                GameLoop.sound.updateStates();
                if (GameLoop.sound.stateFlags[7] == 0) {
                    GameLoop.sound.playBridge();
                }
            }
            if (this.frameCounter >= 10) {
                if (this.kind == 0) {
                    // Rewritten on every tick from 10 on, so the cell stays cleared while the
                    // frames play.
                    this.board.grid[this.cellX][this.cellY] = 0;
                    this.board.pendingMove = true;
                }
                final Image frame = this.board.bridgeImages[this.frameTable[this.kind][this.frameIndex]];
                graphics.drawImage(frame, this.pixelX - this.board.cameraX, this.pixelY - this.board.cameraY, 20);
                // Overlay sprites alternate with frameIndex parity, each drawn twice at fixed
                // offsets.
                if (this.frameIndex % 2 == 0) {
                    graphics.drawImage(this.board.bridgeImage1, this.pixelX + 3 - this.board.cameraX, this.pixelY - 3 - this.board.cameraY, 20);
                    graphics.drawImage(this.board.bridgeImage1, this.pixelX + 33 - this.board.cameraX, this.pixelY + 12 - this.board.cameraY, 20);
                }
                else if (this.frameIndex % 2 == 1) {
                    graphics.drawImage(this.board.bridgeImage2, this.pixelX + 2 - this.board.cameraX, this.pixelY - 9 - this.board.cameraY, 20);
                    graphics.drawImage(this.board.bridgeImage2, this.pixelX + 32 - this.board.cameraX, this.pixelY + 6 - this.board.cameraY, 20);
                }
                // Index rises on even ticks: at tick 18 it reaches 5, so the sequence ends after
                // frame 4 shows for ticks 16 to 18.
                if (this.frameCounter % 2 == 0) {
                    ++this.frameIndex;
                    if (this.frameIndex == this.frameTable[this.kind].length) {
                        this.frameCounter = 0;
                        this.frameIndex = 0;
                        this.active = false;
                        if (this.kind == 1) {
                            this.board.grid[this.cellX][this.cellY] = 7;
                            this.board.pendingMove = true;
                        }
                    }
                }
            }
        }
    }
}
