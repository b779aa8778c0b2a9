/**
 * Holds an x/y position and a frame value, set by the constructor and writable afterward by
 * same-package code.
 */
public final class Block
{
	int posX;
	int posY;
	int frame;

	Block(int x, int y, int f)
	{
		posX = x;
		posY = y;
		frame = f;
	}
}
