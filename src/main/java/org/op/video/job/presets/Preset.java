/*
 * Stores a named, grouped set of job settings in a private dummy job and copies them onto other
 * jobs or part sets. All copying goes through the shared ID_PRESETS clipboard. Before each use,
 * every constructor and apply call snapshots the clipboard into a fresh dummy job and restores
 * that snapshot in a finally block, so the clipboard content survives. The constructor stores all
 * settings; the copy choice limits only what apply passes on. Static helpers look up, list and
 * sort presets by name.
 */
package org.op.video.job.presets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.jobparts.JobParts;

public class Preset {

    private PresetCategory category = null;

    private String name;
    private String group;

    private final Job dummyJob;
    private final SettingsCopyChoice copyChoice;

    public Preset(String name, String group, Job job, SettingsCopyChoice copyChoice) {

        // Snapshot of the current clipboard content, written back in the finally block.
        Job jobClipboard = createDummyJob();

        try {

            SettingsCopyChoice dummyCopyChoice = new SettingsCopyChoice();
            // Every setting goes into the dummy job here; the caller's copyChoice is kept
            // separately and used only when applying.
            dummyCopyChoice.setAll(true);

            this.name = name;
            this.group = group;
            this.dummyJob = JobFactory.getJobDummy();
            dummyJob.getInputFile().setIsImage(false);

            SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS)
                    .copySettings(job, dummyCopyChoice);

            SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).pasteSettings(dummyJob);

            this.copyChoice = copyChoice;

        } finally {

            copyToClipboard(jobClipboard);

        }

    }

    /**
     * Copies the stored settings allowed by copyChoice to the clipboard, then pastes them into the
     * target job.
     */
    public void apply(Job job) {

        Job jobClipboard = createDummyJob();

        try {

            SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS)
                    .copySettings(dummyJob, copyChoice);

            SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).pasteSettings(job);

        } finally {

            copyToClipboard(jobClipboard);

        }

    }

    /**
     * Copies straight from the dummy job's parts to the given parts, with no paste step. The
     * clipboard is still snapshotted because it is used.
     */
    public void apply(JobParts jobParts) {

        Job jobClipboard = createDummyJob();

        try {

            SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(
                    dummyJob.getJobParts(), jobParts, null, null, null, null, copyChoice);

        } finally {

            copyToClipboard(jobClipboard);

        }

    }

    /**
     * Pastes the current clipboard content into a new non-image dummy job, which captures it.
     */
    private static Job createDummyJob() {

        Job job = JobFactory.getJobDummy();
        job.getInputFile().setIsImage(false);

        SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).pasteSettings(job);

        return job;

    }

    /**
     * Presets are equal by name and group only; two null groups are equal. hashCode is not
     * overridden to match.
     */
    @Override
    public boolean equals(Object o) {

        // A non-Preset argument fails the cast, and a null argument or null name throws on
        // getName(). Both cases are caught and give false.
        try {

            Preset otherPreset = (Preset) o;

            if (!getName().equals(otherPreset.getName()) ||
                    !Objects.equals(getGroup(), otherPreset.getGroup()))
                return false;

            return true;

        } catch (Exception e) {

            return false;

        }

    }

    public PresetCategory getCat() {

        return this.category;

    }

    public SettingsCopyChoice getCopyChoice() {

        return this.copyChoice;

    }

    public String getCopyChoiceXml() {

        return new SettingsCopyChoiceXml().getXml(copyChoice);

    }

    public String getGroup() {

        return this.group;

    }

    public Job getJob() {

        return this.dummyJob;

    }

    public String getJobXml() {
        
        return new JobXml().getXml(this.dummyJob);
        
    }
    
    public String getName() {
        
        return this.name;
        
    }

    /**
     * Matches on name only and ignores the group, so the first preset with that name wins. A null
     * name or list throws inside the try and gives null.
     */
    public static Preset get(List<Preset> presets, String presetName) {

        try {

            for (Preset preset : presets)
                if (presetName.equals(preset.getName()))
                    return preset;

        } catch (Exception e) { }

        return null;

    }

    /**
     * Unlike get, a null list is not caught here.
     */
    public static List<String> getNames(List<Preset> presets) {

        List<String> names = new ArrayList<>();
        for (Preset preset : presets)
            names.add(preset.getName());

        return names;

    }

    /**
     * A null group gives false, because equals is called on the constant.
     */
    public boolean isFromLpl() {

        return GROUP_LPL.equals(getGroup());

    }

    public static final String GROUP_LPL = "Liquivid Preset Library";

    /**
     * Overwrites the ID_PRESETS clipboard with all settings of the job.
     */
    private static void copyToClipboard(Job job) {

        SettingsCopyChoice copyChoice = new SettingsCopyChoice();
        copyChoice.setAll(true);
        SettingsClipboard.getInstance(SettingsClipboard.ID_PRESETS).copySettings(job, copyChoice);

    }

    public void setCat(PresetCategory category) {

        this.category = category;

    }

    public void setGroup(String group) {

        this.group = group;

    }

    public void setName(String name) {

        this.name = name;

    }

    /**
     * Sorts the list in place, case-insensitively by name. If either name is null, compareNames
     * returns 0, so that pair counts as equal.
     */
    public static void sort(List<Preset> presets) {

        Collections.sort(presets, new Comparator<Preset>() {

            private static int compareNames(Preset left, Preset right) {

                try {

                    String leftName = left.getName().toLowerCase();
                    String rightName = right.getName().toLowerCase();
                    
                    return leftName.compareTo(rightName);

                } catch (Exception e) { }

                return 0;

            }

            @Override
            public int compare(Preset o1, Preset o2) {

                return compareNames(o1, o2);

            }
            
        });

    }

}
