/*
 * Builds a map object from one definition row chosen by type: 2 is a damage zone with its own size
 * and contact damage, 6 a save point drawn with sprite set 9, 3 a decoration drawn with set 4;
 * update only advances the animation.
 */
package unnamed;

public final class SpriteTile extends GameObject{

    //type 2
    public byte kind;
    public short contactDamage;

    //type 6
    public boolean[] visited;

    public SpriteTile(int index, int type){
        this.kind = (byte)type;

        short[] state = null;

        switch (kind) {
            case 2:
                state = ResourceLoader.damageZoneDefinitions[index];
                width = state[2];
                height = state[3];
                contactDamage = state[4];
                
                break;
            case 6:
                state = ResourceLoader.savePointDefinitions[index];
                auxValue = (byte)index;
                visited = new boolean[8];
                spriteSet = 9;
                actionId = 0;
                // Each action owns two shorts in the draw row, width then height, so action 0
                // reads slots 0 and 1 of sprite set 9.
                width = ResourceLoader.objectBoxSizes[spriteSet][(actionId << 1) + 0];
                height = ResourceLoader.objectBoxSizes[spriteSet][(actionId << 1) + 1];
                // Index must be below 8, or this throws ArrayIndexOutOfBoundsException.
                visited[index] = false;
                
                break;
            case 3:
                state = ResourceLoader.decorationDefinitions[index];
                spriteSet = 4;
                actionId = (byte)state[2];
                posX = state[0];
                posY = state[1];
                // The row's third short picks the action, so action 3 would read slots 6 and 7 of
                // sprite set 4.
                width = ResourceLoader.objectBoxSizes[spriteSet][(actionId << 1) + 0];
                height = ResourceLoader.objectBoxSizes[spriteSet][(actionId << 1) + 1];
                speedX = 4;
                visible = true;

                break;
        }

        // Any other type leaves state null, so position keeps its default while the object is
        // still marked alive.
        if(state != null){
            posX = state[0];
            posY = state[1];
        }
        
        alive = true;

    }

    @Override
    public final void update() {
        nextFrame();
    }

    @Override
    public final int[] getBounds(){
        switch (kind){
            case 2:
                // Damage zones report their box straight from the row's position and size.
                return new int[]{posX, posY, width, height};
        }
        return super.getBounds();
    }

}
