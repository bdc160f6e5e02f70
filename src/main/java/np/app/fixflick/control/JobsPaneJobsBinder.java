/*
 * Keeps the settings of several jobs in step: when a watched property of any job in the bound list
 * changes, the matching value is written to every job in that list. doBinding first detaches the
 * listeners it attached on its previous call, using the copy kept in the jobs field, then builds
 * one shared listener per property and attaches it to every job. Lists with fewer than two jobs
 * get no new listeners. Width and height are handled by OutWidthListener and OutHeightListener,
 * which share the updating flag of this class.
 */
package np.app.fixflick.control;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.op.tools.app.JavaApplication;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;

/**
 * This class will listen for property changes on the Jobs and their corresponding JobParts.
 * Changes will be acted upon.
*/
public class JobsPaneJobsBinder {

    /**
     * Copy of the list bound by the last successful doBinding, used only to find the jobs to
     * detach from; the listeners themselves iterate the list that was passed in.
     */
    private ObservableList<Job> jobs = null;
    /**
     * Each listener is kept in a field so that the same instances can be removed on the next call.
     */
    private NpPropertyListener cameraListener;
    private NpPropertyListener outFormatListener;
    private NpPropertyListener outQualityListener;
    private NpPropertyListener fisheyeListener;
    private NpPropertyListener sharpenListener;
    private NpPropertyListener tiltShiftListener;
    private NpPropertyListener noiseListener;
    private NpPropertyListener shakeListener;
    private NpPropertyListener colorListener;
    private NpPropertyListener rotateCropEnabledListener;
    private NpPropertyListener rotateAngleListener;
    private NpPropertyListener removeAudioListener;
    private NpPropertyListener outWidthListener;
    private NpPropertyListener outHeightListener;
    private NpPropertyListener speedEnabledListener;
    private NpPropertyListener speedListener;
    private NpPropertyListener outFpsListener;
    private NpPropertyListener effectEnabledListener;
    private NpPropertyListener flickerListener;
    private NpPropertyListener watermarkListener;
    private NpPropertyListener effectNameListener;
    private NpPropertyListener presetNameListener;
    private NpPropertyListener opacityListener;
    private NpPropertyListener flipHListener;
    private NpPropertyListener flipVListener;
    /**
     * Reentry guard read and written by OutWidthListener and OutHeightListener. One flag serves
     * both, so while either is writing its value to the jobs, events reaching either of them are
     * ignored.
     */
    volatile boolean updating=false;

    
    /**
     * Whenever changes are made by the UI, update the jobs.
     */
    public void doBinding(final ObservableList<Job> jobList) {
        // Any failure while building or attaching the new listeners, including a null jobList
        // failing at size(), is only logged, and jobs then still points at the previous list.
        try {
            try{                
                // jobs is null on the first call, so there is nothing to detach. Detaching runs
                // before the size check below, so a call with one job or none still removes the
                // old listeners.
                if(jobs!=null){
                    for(Job job:jobs){//first clean up existing listeners
                        // Null entries are skipped here and in the attach loop below.
                        if(job!=null){
                            JobParts jp=job.getJobParts();
                            OutputSettings os=job.getOutputSettings();
                            // The listener fields still hold the instances attached by the
                            // previous call here, since they are reassigned only further down.
                            job.metaProps.outFormat.removeListener(outFormatListener);
                            job.metaProps.outQuality.removeListener(outQualityListener);
                            job.metaProps.outWidth.removeListener(outWidthListener);
                            job.metaProps.outHeight.removeListener(outHeightListener);
                            job.metaProps.lplPresetName.removeListener(presetNameListener);
                            job.metaProps.camera.removeListener(cameraListener);
                            jp.getColor().enabledProperty().removeListener(colorListener);
                            jp.getSharpen().enabledProperty().removeListener(sharpenListener);
                            jp.getFisheye().enabledProperty().removeListener(fisheyeListener);
                            jp.getRotateCrop().enabledProperty().removeListener(rotateCropEnabledListener);
                            jp.getNoise().enabledProperty().removeListener(noiseListener);
                            jp.getShake().enabledProperty().removeListener(shakeListener);
                            jp.getTiltShift().enabledProperty().removeListener(tiltShiftListener);
                            jp.getSpeed().enabledProperty().removeListener(speedEnabledListener);
                            jp.getEffect().enabledProperty().removeListener(effectEnabledListener);
                            jp.getFlicker().enabledProperty().removeListener(flickerListener);
                            jp.getWatermark().enabledProperty().removeListener(watermarkListener);
                            jp.getRotateCrop().angleProperty().removeListener(rotateAngleListener);
                            jp.getSpeed().speedProperty().removeListener(speedListener);
                            jp.getEffect().effectNameProperty().removeListener(effectNameListener);
                            jp.getRotateCrop().flipVProperty().removeListener(flipVListener);
                            jp.getRotateCrop().flipHProperty().removeListener(flipHListener);
                            jp.getRotateCrop().angleProperty().removeListener(rotateAngleListener);
                            jp.getEffect().opacityProperty().removeListener(opacityListener);
                            os.removeAudioProperty().removeListener(removeAudioListener);
                            // These removals mirror the additions below property for property; a
                            // property added there without a matching removal here keeps its old
                            // listener across calls.
                            os.outFpsProperty().removeListener(outFpsListener);
                        }
                    }
                }
                
            }catch(Exception e){                
                JavaApplication.log(e);
            }
            // With one job or none, nothing new is attached and jobs keeps the previous list.
            if (jobList.size() > 1) {//dont bother with 1 or nothing.
                
                // Each listener captures jobList itself, so a fan-out reaches the list's current
                // contents, including jobs added after binding, which carry no listener of their
                // own.
                cameraListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        // The job that raised the change is in jobList too, so it receives the
                        // same value again. Unlike the width and height listeners, no updating
                        // guard is used here.
                        for (Job job : jobList) {                            
                            job.metaProps.camera.set((String) t);
                        }                
                    }
                };
                
                // The format goes through OutFormatListener, which hands it to each job's
                // setOutFormatIfSupported instead of a plain set.
                outFormatListener = new OutFormatListener(jobList);
                // The cast requires an Integer value; any other type throws ClassCastException
                // inside invoke.
                outQualityListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.outQuality.set((Integer) t);
                        }                
                    }
                };
                // Watches each job's effect opacity property but writes metaProps.effectOpacity,
                // so the property observed differs from the one written.
                opacityListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.effectOpacity.set((Double) t);
                        }                
                    }
                };
                // The enabled listeners below each observe a JobParts enabled property and write
                // the matching metaProps flag on every job; for example, enabling color on one of
                // three bound jobs sets isColorEnabled to true on all three.
                colorListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isColorEnabled.set((Boolean) t);
                        }                
                    }
                };
                fisheyeListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isFisheyeEnabled.set((Boolean) t);
                        }                
                    }
                };
                sharpenListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isSharpenEnabled.set((Boolean) t);
                        }                
                    }
                };
                // This covers only the rotate-crop enabled flag; angle and flips have their own
                // listeners further down.
                rotateCropEnabledListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isRotateCropEnabled.set((Boolean) t);
                        }                
                    }
                };
                noiseListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isNoiseEnabled.set((Boolean) t);
                        }                
                    }
                };
                shakeListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isShakeEnabled.set((Boolean) t);
                        }                
                    }
                };
                tiltShiftListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isTiltShiftEnabled.set((Boolean) t);
                        }                
                    }
                };
                // Observes the OutputSettings removeAudioProperty rather than a JobParts property,
                // and writes metaProps.isRemoveAudio.
                removeAudioListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isRemoveAudio.set((Boolean) t);
                        }                
                    }
                };
                
                
                
                
                // Width and height use the guarded classes and receive this binder so they can
                // read and set updating.
                outWidthListener = new OutWidthListener(this, jobList);
                outHeightListener = new OutHeightListener(this, jobList);                
                
                
                // Angle values must be Double; speed and fps values below must be Integer.
                rotateAngleListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.rotateCropAngle.set((Double) t);
                        }                
                    }
                };
                // Observes the speed part's speed value and copies it to metaProps.speed on each
                // job.
                speedListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.speed.set((Integer) t);
                        }                
                    }
                };
                outFpsListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.outFps.set((Integer) t);
                        }                
                    }
                };
                // The speed enabled flag has its own listener, so toggling speed and changing its
                // value are mirrored independently.
                speedEnabledListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isSpeedEnabled.set((Boolean) t);
                        }                
                    }
                };
                effectEnabledListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isEffectEnabled.set((Boolean) t);
                        }                
                    }
                };
                flickerListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isFlickerEnabled.set((Boolean) t);
                        }                
                    }
                };
                watermarkListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.isWatermarkEnabled.set((Boolean) t);
                        }                
                    }
                };
                // Effect name and preset name are passed as String; presetNameListener watches
                // lplPresetName and writes that same property, as cameraListener and
                // outQualityListener do for theirs.
                effectNameListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.effectName.set((String) t);
                        }                
                    }
                };
                presetNameListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.lplPresetName.set((String) t);
                        }                
                    }
                };
                // flipHListener and flipVListener watch the rotate-crop flip properties and write
                // metaProps.rotateCropFlipH and rotateCropFlipV as Booleans.
                flipHListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.rotateCropFlipH.set((Boolean) t);
                        }                
                    }
                };
                flipVListener = new NpPropertyListener() {
                    @Override
                    public void invoke(NpProperty prop, Object t) {
                        for (Job job : jobList) {                            
                            job.metaProps.rotateCropFlipV.set((Boolean) t);
                        }                
                    }
                };                
                
                // Every job gets the same listener instances, so a change on any one of them runs
                // the same fan-out over the whole list.
                for(Job job:jobList){
                    if(job!=null){
                        JobParts jp=job.getJobParts();
                        OutputSettings os=job.getOutputSettings();
                        // camera, outFormat, outQuality, outWidth, outHeight and lplPresetName are
                        // watched on metaProps directly; the others are watched on the job's
                        // JobParts or OutputSettings.
                        job.metaProps.camera.addListener(cameraListener);
                        job.metaProps.outFormat.addListener(outFormatListener);
                        job.metaProps.outQuality.addListener(outQualityListener);                
                        job.metaProps.outWidth.addListener(outWidthListener);
                        job.metaProps.outHeight.addListener(outHeightListener);
                        job.metaProps.lplPresetName.addListener(presetNameListener);
                        jp.getColor().enabledProperty().addListener(colorListener);
                        jp.getSharpen().enabledProperty().addListener(sharpenListener);
                        jp.getFisheye().enabledProperty().addListener(fisheyeListener);
                        jp.getRotateCrop().enabledProperty().addListener(rotateCropEnabledListener);
                        jp.getNoise().enabledProperty().addListener(noiseListener);
                        jp.getShake().enabledProperty().addListener(shakeListener);
                        jp.getTiltShift().enabledProperty().addListener(tiltShiftListener);                
                        jp.getSpeed().enabledProperty().addListener(speedEnabledListener);
                        jp.getEffect().enabledProperty().addListener(effectEnabledListener);
                        jp.getFlicker().enabledProperty().addListener(flickerListener);
                        jp.getWatermark().enabledProperty().addListener(watermarkListener);
                        jp.getRotateCrop().angleProperty().addListener(rotateAngleListener);
                        jp.getSpeed().speedProperty().addListener(speedListener);
                        jp.getEffect().effectNameProperty().addListener(effectNameListener);
                        jp.getRotateCrop().flipVProperty().addListener(flipVListener);
                        jp.getRotateCrop().flipHProperty().addListener(flipHListener);
                        jp.getRotateCrop().angleProperty().addListener(rotateAngleListener);
                        jp.getEffect().opacityProperty().addListener(opacityListener);
                        // If os or jp is null for a non-null job, the outer catch logs and stops
                        // attaching, and the jobs field keeps its previous list.
                        os.removeAudioProperty().addListener(removeAudioListener);
                        os.outFpsProperty().addListener(outFpsListener);
                    }
                }                
                // A copy, stored only after everything is attached, so the next call detaches
                // exactly these listeners, also from jobs since removed from jobList.
                jobs=FXCollections.observableArrayList(jobList);
            }
            
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }


}
