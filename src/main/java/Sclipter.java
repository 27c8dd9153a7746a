/*
 * Cuts a time span out of raw sound bytes and can write it as a file of the input's type. A caller
 * supplies the buffer, format and times through a setup method or a constructor. mainWork then
 * turns the seconds into byte offsets aligned to four frames and copies that slice into
 * outSoundData. With flag 1 it also writes the slice to outFileName; with flag 0 it leaves it for
 * getSound.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

class Sclipter {
    AudioFormat af;
    AudioFileFormat aff;

    float startTime = 0f;
    float timeSpan = 0f;
    String outFileName = null;
    byte[] soundData = null;
    /**
     * Set by mainWork and null until then.
     */
    byte[] outSoundData = null;

    /**
     * Cuts in memory only; the result is read with getSound.
     */
    Sclipter(byte[] sound, AudioFileFormat f, float start, float span) {
        setup(sound, f, start, span);
        mainWork(0);
    }

    /**
     * Writes the given bytes unchanged, without any cut.
     */
    Sclipter(byte[] sound, AudioFileFormat f, String file) {
        writeSoundData(sound, f, file);
    }

    /**
     * Cuts and writes to a file; outFileName is set before mainWork(1) reads it.
     */
    Sclipter(byte[] sound, AudioFileFormat f, float start, float span, String file) {
        setup(sound, f, start, span);
        outFileName = file;
        mainWork(1);
    }

    Sclipter(byte[] sound) {
	     soundData = sound;
    }

    Sclipter() {
    
    }

    void setup(byte[] sound, AudioFileFormat f, float start, float span) {
        soundData = sound; 
        startTime = start;
        timeSpan = span;
        aff = f;
        af = aff.getFormat();
    }

    /**
     * Leaves soundData as it is, so setSound must supply the bytes before mainWork runs.
     */
    void setup(AudioFileFormat f, float start, float span) {
        startTime = start;
        timeSpan = span;
        aff = f;
        af = aff.getFormat();
    }

    void setSound(byte[] sound) {
	soundData = sound;
    }

    void mainWork(int flag) {
        // Seconds become byte offsets as frame size times frame rate times seconds, floored. With
        // 4-byte frames at 44100 per second, 1.0005 s gives 176488, which the rounding below lifts
        // to 176496, a multiple of 16.
        int startPoint = (int) Math.floor(af.getFrameSize() * af.getFrameRate() * startTime);
        int duration = (int) Math.floor(af.getFrameSize() * af.getFrameRate() * timeSpan);
        int adjuster = af.getFrameSize() * 4;
        // Both values move up to the next multiple of four frames unless they are one already.
        // The length is then kept within what the buffer holds after the start.
        startPoint = startPoint + (adjuster - (startPoint % adjuster)) % adjuster;
        duration = Math.min(duration + (adjuster - (duration % adjuster)) % adjuster, soundData.length - startPoint);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A start past the end of the buffer throws here, and the catch ends the program.
            baos.write(soundData, startPoint, duration);
            outSoundData = baos.toByteArray();
            
            System.out.print("Start Time: ");
            System.out.println(convertToSexa(startTime)); 
            System.out.print("Duration: ");
            System.out.println(convertToSexa(timeSpan));
            System.out.print("End Time: ");
            System.out.println(convertToSexa(startTime + timeSpan));

            if (flag == 0) {
            } else if (flag ==1) {             
                writeSoundData(outSoundData, aff, outFileName);
            }
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("Out Soud File Error(Sclipter)");
            System.exit(1);
        }
    }

    AudioFileFormat getFormat() {
       return aff;
    }

    /**
     * Writes the bytes using the input's format and file type. It returns the byte count from
     * AudioSystem.write, or exits with status 1 on failure.
     */
    static int writeSoundData(byte[] soundData, AudioFileFormat aff, String outFileName) {
        int totalFileSize = 0;
        try {
            File outFile = new File(outFileName);
            AudioFormat af = aff.getFormat();
            ByteArrayInputStream bais = new ByteArrayInputStream(soundData);
            // The frame count is byte length divided by frame size in integer division, so
            // trailing bytes short of a whole frame are not counted.
            AudioInputStream outAis = new AudioInputStream(bais, af, soundData.length / af.getFrameSize());
            AudioFileFormat.Type affType = aff.getType();
            totalFileSize = AudioSystem.write(outAis, affType, outFile);
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("Out File Error(Sclipter)");
            System.exit(1);
        }
	    System.out.println("Output File Name : " + outFileName);
        System.out.println("Total output File Size : " + totalFileSize);
        return totalFileSize;
    }

    byte[] getSound() { return outSoundData; }

    /**
     * Formats seconds as h:m:s with unpadded hours and minutes, and seconds from the default
     * locale's number format without grouping; 3723.5 gives 1:2:3.5.
     */
    static String convertToSexa(float time) {
        int hh = (int) (time / 3600);
        int min = (int) ((time - ((float) hh * 60 * 60)) / 60);
        NumberFormat df = NumberFormat.getNumberInstance();
        df.setGroupingUsed(false);
        String sec = df.format(time - ((float) hh * 60 * 60) - ((float) min * 60));
        return  hh +":"+ min +":"+ sec;
    }
}
