/*
 * Timers keeps five stopwatch slots in static arrays. start records a begin time, stop adds the
 * run length to totals and clears the slot, and reset stores the current time in totals. init must
 * run before elapsed or reset; start and stop do nothing until then.
 */
package game.ui;

public final class Timers {
    
    private static long[] totals;

    private static long[] starts;

    public static void init( int timersCount ) {
        totals = new long[ 5 ];
        starts = new long[ 5 ];
    }

    public static final long elapsed( int index ) {
        if ( starts[ index ] != 0 ) {
            // A running slot returns its start time minus totals, while a stopped one returns the
            // current time minus totals.
            return ( starts[ index ] - totals[ index ] );
        } 
        
        return System.currentTimeMillis() - totals[ index ];
    }

    public static final void start( int index ) {
        if ( starts == null ) {
            return;
        }

        if ( starts[ index ] == 0 ) {
            starts[ index ] = System.currentTimeMillis();
        }
    }

    public static final void stop( int index ) {
        if ( starts == null ) {
            return;
        }

        if ( starts[ index ] != 0 ) {
            long start = System.currentTimeMillis() - starts[ index ];
            totals[ index ] = ( totals[ index ] + start );
            starts[ index ] = 0;
        }
    }

    public static final void reset( int index ) {
        totals[ index ] = System.currentTimeMillis();
        starts[ index ] = 0;
    }
}
