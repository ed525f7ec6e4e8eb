/*
 * Holds the latest audio buffer with a sequence counter that is updated under the object's lock.
 * Its inner classes keep sliding windows of the most recent 75 readings. Window stores three-axis
 * Values and reports the largest and smallest Euclidean magnitude. WindowGyroscopio stores single
 * doubles and reports max, min and their spread. The measure methods do nothing yet.
 */
package it.zaldetia.gesiccontroller;

import java.util.ArrayList;
import java.util.Collections;

public class SubState implements StateCollection
{
    private static final String TAG = "StateLibAudio";

    private int sampleRate = 8000;
    private int inputBlockSize = 256;

    private int sampleDecimate = 1;
    protected short[] audioData;
    private long audioSequence = 0;
    private long audioProcessed = 0;

    private double currentPower = 0.0;


    /**
     * The buffer reference and the counter change in one locked block, so a reader holding the
     * same lock never sees a new buffer with an old sequence number.
     */
    private final void receiveAudio(short[] data)
    {
        synchronized(this) {
            audioData = data;
            audioSequence++;
        }
    }

    private void handleError(int state)
    {
        synchronized(this) {}
    }

    // MEASURE
    public void measureStart() {

    }

    public void measureStop() {

    }


    public class WindowGyroscopio{

        private ArrayList<Double> wind=new ArrayList<Double>();

        /**
         * Once 75 values are held, the oldest is dropped before appending, so the size never
         * exceeds 75; remove(0) shifts every remaining element.
         */
        public void add(double value){

            if(wind.size()>=75){
                wind.remove(0);
                wind.add(value);
            }
            else{
                wind.add(value);
            }
        }

        public synchronized Double get(int index){

            return wind.get(index);
        }

        public int size(){
            return wind.size();
        }

        /**
         * Collections.max and min throw NoSuchElementException on an empty window, so add at least
         * one value first.
         */
        public double getMax(){
            return Collections.max(wind);
        }

        public double getMin(){
            return Collections.min(wind);
        }

        public double getDifferenzaMaxMin(){
            return Collections.max(wind) - Collections.min(wind);
        }
    }

    public class Window{

        private ArrayList<Values> wind=new ArrayList<Values>();

        public void add(float[] val){

            if(wind.size()>=75){
                wind.remove(0);
                wind.add(new Values(val));
            }
            else{
                wind.add(new Values(val));
            }
        }

        public synchronized Values get(int index){

            return wind.get(index);
        }

        public int size(){
            return wind.size();
        }

        /**
         * Length of the stored vector, for example (3, 4, 0) gives sqrt(9 + 16 + 0) = 5.
         */
        public double getSqrtValues(int index){
            Values tmp=wind.get(index);
            return Math.sqrt(Math.pow(tmp.getX(),2)+Math.pow(tmp.getY(),2)+Math.pow(tmp.getZ(),2));
        }

        /**
         * Starts from 0.0, which is below any magnitude, so an empty window returns 0.
         */
        public double getMaxAccel(){

            double max=0.0;
            for(int i=0; i<wind.size(); i++){
                if(max<getSqrtValues(i))
                    max=getSqrtValues(i);
            }
            return max;
        }

        public double getMinAccel(){

            // start from the first magnitude, an empty window gives 0
            double min=wind.isEmpty() ? 0.0 : getSqrtValues(0);
            for(int i=0; i<wind.size(); i++){
                if(min>getSqrtValues(i))
                    min=getSqrtValues(i);
            }
            return min;
        }
    }

    public class Values{

        private float valX;
        private float valY;
        private float valZ;

        /**
         * Reads only indices 0 to 2, so the array needs at least three elements; any extra ones
         * are ignored.
         */
        public Values(float[] value){

            this.valX=value[0];
            this.valY=value[1];
            this.valZ=value[2];
        }


        public float getX(){

            return valX;
        }

        public float getY(){

            return valY;
        }

        public float getZ(){


            return valZ;
        }


    }
}
