/*
 * RecordSet holds one row of a shared table kept in the static data Vector, split into string
 * columns (labels) and numeric columns (values). loadAll builds one instance per record and load
 * fills it from data. transfer then reads or writes a column by a single attribute index, with
 * string columns first and numeric ones after. The named getters and toString read fixed indexes
 * through it.
 */
package game.ui;

import java.util.Vector;

public final class RecordSet implements Item {
    
    private short[] values = null;
    private String[] labels = null;
    
    /**
     * Write positions used by load; afterwards labelIndex equals the count of string columns and
     * marks where transfer switches to values.
     */
    private int valueIndex = 0;
    private int labelIndex = 0;
    
    private static Vector data = new Vector();
    
    static RecordSet[] records;
    
    public final short[] getValues() {
        return this.values;
    }
    
    public final String[] getLabels() {
        return this.labels;
    }
    
    /**
     * Indexes below labelIndex address labels through opt[0], and the rest map into values, e.g.
     * with 2 labels index 4 is values[2]; reverse writes instead of reads, and every path except a
     * numeric read returns 0.
     */
    public final int transfer( int attrIndex, int attrValue, String[] opt, boolean reverse ) {
        if ( attrIndex >= this.labelIndex ) {
            if ( !reverse ) {
                return this.values[ attrIndex - this.labelIndex ];
            }
            
            this.values[ attrIndex - this.labelIndex ] = ( short ) attrValue;
        } else {
            if ( !reverse ) {
                opt[ 0 ] = this.labels[ attrIndex ];
            } else {
                this.labels[ attrIndex ] = opt[ 0 ];
            }
        }
        
        return 0;
    }
    
    public static Vector getData() {
        return data;
    }
    
    public static void loadAll() {
        int count;
        // data holds two leading elements followed by two per record, e.g. size 10 gives 4
        // records.
        records = new RecordSet[ count = ( data.size() - 2 ) / 2 ];
        
        for ( int i = 0; i < count; ++i ) {
            records[ i ] = new RecordSet();
            records[ i ].load( i );
        }
    }

    public final void load( int resIndex ) {
        int stringCount;
        int intCount = stringCount = 0;
        Vector memoryBank = data;
        // Element 1 of data is an int[] whose length is the column count; isFlagClear per column
        // picks string versus numeric.
        int columns = ( ( int[] ) memoryBank.elementAt( 1 ) ).length;
        
        for ( int col = 0; col < columns; ++col ) {
           if ( GameCanvas.isFlagClear( memoryBank, col ) ) {
                ++stringCount;
            } else {
                ++intCount;
            } 
        }
        
        if ( stringCount > 0 ) {
            this.labels = new String[ stringCount ];
        }
        
        if ( intCount > 0 ) {
            this.values = new short[ intCount ];
        }

        // Runs once, for row resIndex only.
        for ( int row = resIndex; row < resIndex + 1; ++row ) {
            for ( int col = 0; col < columns; ++col ) {
                if ( GameCanvas.isFlagClear( memoryBank, col ) ) {
                    String[] strBuf = new String[] { "" };
                    GameCanvas.accessValue( memoryBank, row, col, 0, strBuf, false );
                    this.labels[ this.labelIndex ] = strBuf[ 0 ];
                    
                    ++this.labelIndex;
                } else {
                    this.values[ this.valueIndex++ ] = ( short ) GameCanvas.accessValue( memoryBank, row, col, 0, null, false );
                }
            }
        }
        
        // The last numeric slot is overwritten with resIndex + 4097, e.g. 4100 for record 3.
        this.values[ this.values.length - 1 ] = ( short ) ( resIndex + 4096 + 1 );
    }
    
    public final String describe() {
        String[] strBuf = new String[] { "" };
        this.transfer( 0, 0, strBuf, false );

        // Wraps label 0 between two color markers, with the digit 0 right after the first marker.
        return new StringBuffer().append( CatMID.canvas.colorMarkerStr ).append( 0 ).append( strBuf[ 0 ] ).append( CatMID.canvas.colorMarkerStr ).toString();
    }

    public final int getCode() {
        return transfer( 8, 0, null, false );
    }
    
    public final void setValues( short[] newValues ) {
        // Replaces the array but leaves labelIndex, so transfer still splits at the string count
        // from load.
        this.values = newValues;
    }

    public final void setLabels( String[] newLabels ) {
        this.labels = newLabels;
    }

    public final String toString() {
        String info = "";
        
        if ( this.transfer( 4, 0, null, false ) != 0 ) {
            info += GameCanvas.skipLines( CatMID.canvas.strings[ 20 ], 0 ) + "+" + this.transfer( 4, 0, null, false );
        }
        
        if ( this.transfer( 5, 0, null, false ) != 0 ) {
            info += GameCanvas.skipLines( CatMID.canvas.strings[ 20 ], 1 ) + "+" + this.transfer( 5, 0, null, false );
        }
        
        return info;
    }

    public final int getKind() {
        return transfer( 3, 0, null, false );
    }

    public final int getLevel() {
        return transfer( 6, 0, null, false );
    }
    
    public RecordSet() {
    }
}
