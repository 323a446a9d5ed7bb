/*
 * Marker is a map unit that draws one icon picked by an item's kind and tells whether its cell
 * rectangle meets a given area. The constructor packs the icon size into flags, and overlaps reads
 * it back. Once a marker is inactive, each moveOrAttack call counts state[14] down until the
 * marker reactivates.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public final class Marker extends Unit {
    
    boolean active;
    
    public Marker( GameMap map, int x, int y, Item item ) {
        super( map, 0, 0 );
        
        this.active = true;
        this.map = map;
        // Any non-negative state[7] lets draw go on; a negative value makes it return at once.
        this.state[ 7 ] = 99;
        // A non-null frames keeps overlaps on the packed icon size instead of the map-based
        // fallback.
        this.frames = new short[ 1 ][ 1 ];
        
        this.state[ 14 ] = 25;
        
        this.caption = item;
        
        if ( item == null ) {
            // Kind -1 makes draw skip the icon.
            this.state[ 10 ] = -1;
            
            return;
        }
        
        this.state[ 10 ] = ( byte ) item.getKind();
                
        short low = GameMap.game.getSpriteWidth( GameMap.game.iconSprites, 6, 1 );
        short high = GameMap.game.getSpriteHeight( GameMap.game.iconSprites, 6, 1 );
       
        // packs the cell height and width above the low 16 bits
        this.flags <<= 8;
        // With height 12, width 10 and flags starting at 0, the result is 0x0C0A0000, which
        // overlaps reads back as width 10 and height 12.
        this.flags += high;
        this.flags <<= 8;
        this.flags += low;
        this.flags <<= 16;
    }
    
    final boolean overlaps( short[] area ) {
        int cellWidth = ( this.flags >> 16 ) & 0xFF;
        int cellHeight = this.flags >>> 24;
        
        if ( this.frames == null ) {
            // Fallback is half of map params 10 and 11 plus 2, e.g. 20 gives 12.
            cellWidth = ( this.map.mapParams[ 10 ] >> 1 ) + 2;
            cellHeight = ( this.map.mapParams[ 11 ] >> 1 ) + 2;
        }

        short[] markerPos = this.map.pixelToCell( this.position[ 0 ], this.position[ 1 ], null, false );

        short[] markerRect = new short[] {
            markerPos[ 0 ], markerPos[ 1 ],
            ( short ) ( markerPos[ 0 ] + cellWidth ), ( short ) ( markerPos[ 1 ] + cellHeight )
        };
        
        // Short-circuits, so an inactive marker never overlaps and intersectRect is skipped.
        return this.active && GameCanvas.intersectRect( area, markerRect );
    }
    
    final boolean moveOrAttack( int action, int value ) {
        if ( !this.active ) {
            // Starting at 25, calls 1 to 25 count down to 0, and call 26 restores 25 and
            // reactivates.
            if ( this.state[ 14 ] > 0 ) {
                --this.state[ 14 ];
            } else {
                this.state[ 14 ] = 25;
                this.active = true;
            }
            
        }
        
        return false;
    }
    
    final void draw( Graphics g, short[] clip ) {
        if ( this.state[ 7 ] < 0 ) {
            return;
        }

        // The map view offsets turn the map position into screen coordinates.
        int drawX = this.position[ 0 ] + this.map.viewState[ 6 ];
        int drawY = this.position[ 1 ] + this.map.viewState[ 7 ];
        
        if ( this.state[ 10 ] >= 0 ) {
            GameMap.game.drawLayer( g, GameMap.game.iconSprites, drawX, drawY, 6, 1 + this.state[ 10 ] );
        }

    }
}
