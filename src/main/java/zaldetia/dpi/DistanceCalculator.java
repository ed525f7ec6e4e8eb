/*
 * Smooths distance readings by averaging the last two positive values in a sliding window.
 */
package zaldetia.dpi;

import java.util.ArrayList;

public class DistanceCalculator {

    private ArrayList<Double> wind;
    private int size = 2;

    public DistanceCalculator()
    {
        this.wind = new ArrayList<>();
    }


    public void add(double val)
    {
        // Readings of 0.009 or less are dropped. Above that, the oldest value leaves once two are
        // held: adding 1.0, 3.0 and 5.0 leaves 3.0 and 5.0, which average 4.0.
        if (val>0.009)
            if (wind.size() >= size)
            {
                wind.remove(0);
                wind.add(val);
            }
            else
            {
                wind.add(val);
            }

    }

    public boolean isValid()
    {
        // With size 2, one reading is enough, and an empty window averages to 0.
        return wind.size() >= (size-1);
    }

    public double getAvg()
    {
            double somma = 0;
            for (Double d:wind)
            {
                somma+=d;
            }
            int num = wind.size();
            return (num>0 ? somma/num : somma);
    }

    public synchronized Double get(int i){

        return wind.get(i);
    }

    public int size()
    {
        return wind.size();
    }
}
