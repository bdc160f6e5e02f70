/*
 * Pipeline stage that denoises frames whose noise job part is enabled and passes them on to the
 * out queue. It uses one worker thread and a single-CPU denoiser, which is created with the
 * constructor strength and set to each frame's own strength before use.
 */
package org.op.video.filter;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;

public class FilterNoiseMultiFrames extends QueueProcessor {
    private FilterDenoise denoiser;
    private double strength = 0.0f;
    private volatile boolean denoiseRequired = false;

    public FilterNoiseMultiFrames(final OrderedQueue outQueue, double strength, final String threadPoolName) {
        super(outQueue);
        this.strength = strength;
        
        denoiser = new FilterDenoiseSingleCpu(this.strength);
    }

    @Override
    protected void finishProcessing() {}

    @Override
    protected int getNrOfThreads() {
        return 1;
    }
    
    @Override
    protected String getThreadPoolName() {
        return this.getClass().getName();
    }

    public boolean isDenoiseRequired() {
        return denoiseRequired;
    }
    
    public boolean isInQueueProcessed() {
        return isInQueueProcessed;
    }
    
    @Override
    protected Throwable process(QueueElement element) {
        final Image2Process image = (Image2Process) element;

        JobPartNoise noisePart =  image.getJobParts().getNoise();
        // Holds the state of the last frame seen; volatile so callers of isDenoiseRequired on
        // other threads read the latest value.
        this.denoiseRequired = noisePart.isEnabled();
        
        if (!this.denoiseRequired) {
            addToOutQueue(image);
            return null;
        }
        
        denoiser.setStrength(noisePart.getStrength());
        denoiser.denoise(image);
        // When the denoiser is not async, the frame is queued right after denoise returns; for an
        // async denoiser this method does not forward the frame.
        if (!this.denoiser.isAsync()) {
            addToOutQueue(image);
        }
        
        return null;
    }

}
