/*
 * Base page of a report's section pager and factory for its map, gallery and fields subclasses.
 * newInstance picks the subclass and stores the report id, section id and page position as
 * arguments. onCreate loads the report and section from the DAO session and wires the activity's
 * buttonSecondNext to saveReport. saveReport validates every section of the report's state. With
 * errors it refreshes the fields page and shows all messages in one error toast; otherwise it
 * marks the report for sync, saves it, schedules a ReportSyncJob and finishes the activity with
 * the id and position as its result.
 */
package com.renvinix.echeckit.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renvinix.echeckit.R;
import com.renvinix.echeckit.jobs.ReportSyncJob;
import com.renvinix.echeckit.models.Report;
import com.renvinix.echeckit.models.Section;
import com.renvinix.echeckit.models.State;
import com.renvinix.echeckit.models.ValidationError;
import com.renvinix.echeckit.utils.DaoHelper;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Date;

public class SectionFragment extends Fragment {
    /**
     * These keys name both the fragment arguments and the extras of the result intent.
     */
    private static final String ARG_REPORT_ID = "reportId";
    private static final String ARG_SECTION_ID = "sectionId";
    private static final String ARG_POSITION = "position";

    protected Report report;
    protected Section section;
    protected String reportId;
    protected int position;
    private String sectionId;
    /**
     * Static, so all instances share it; it holds the position given to the latest FIELDS page
     * built by newInstance.
     */
    private static int dataPartsPosition;

    public String getSectionId() {
        return sectionId;
    }

    public enum SectionType {
        MAP, GALLERY, FIELDS
    }

    public static SectionFragment newInstance(SectionType sectionType, String reportId, String sectionId, int position) {
        SectionFragment fragment=null;
        Bundle args = new Bundle();
        switch(sectionType) {
            case MAP:
                fragment = new MapFragment();
                break;
            case GALLERY:
                fragment = new GalleryFragment();
                break;
            case FIELDS:
                fragment = new DataPartsFragment();
                // saveReport later looks for the fragment of this position among the fragment
                // manager's ones.
                dataPartsPosition =  position;
                break;
            default:
                fragment = new SectionFragment();
                break;
        }
        args.putString(ARG_REPORT_ID, reportId);
        args.putString(ARG_SECTION_ID, sectionId);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public SectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the ids and entities stay null and position stays 0.
        if (getArguments() != null) {
            reportId = getArguments().getString(ARG_REPORT_ID);
            sectionId = getArguments().getString(ARG_SECTION_ID);
            position = getArguments().getInt(ARG_POSITION);
            report = DaoHelper.Companion.getSession().getReportDao().load(reportId);
            section = DaoHelper.Companion.getSession().getSectionDao().load(sectionId);
        }
        // setOnClickListener replaces any earlier listener, so the button saves through whichever
        // SectionFragment was created last, with its activity, which outlives the page when the
        // pager lets it go.
        final FragmentActivity activity = getActivity();
        activity.findViewById(R.id.buttonSecondNext).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                saveReport(activity);
            }
        });
    }

    private void saveReport(FragmentActivity activity) {
        // Every section adds its own problems to this one list, so all of them are reported
        // together instead of stopping at the first.
        ArrayList<ValidationError> errors = new ArrayList<>();
        State state = report.getState();
        for(Section s : state.getSections()) {
           s.validate(errors, report);
        }
        if(errors.size() > 0) {
            // The manager's list follows no section order and lacks the pages the pager dropped, so
            // the fragment is found by its position (none when the pager dropped it).
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof DataPartsFragment && ((DataPartsFragment) f).position == dataPartsPosition) {
                    ((DataPartsFragment) f).refreshDataPartsAdapter();
                }
            }
            // Each message ends in a newline: errors "A" and "B" make "A\nB\n".
            String message = "";
            for(ValidationError e : errors) {
                message = message + e.getMessage()+"\n";
            }
            Toasty.error(activity,message, Toast.LENGTH_SHORT).show();
        } else {
            // Both flags are set before the save, so the stored row already carries them when the
            // sync job is scheduled.
            report.setIsSyncing(true);
            report.setModified(true);
            // finishedAt is set only on the first successful save; later saves keep the original
            // time.
            if (report.getFinishedAt() == null) {
                report.setFinishedAt(new Date(System.currentTimeMillis()));
            }
            DaoHelper.Companion.getSession().getReportDao().saveInTx(report);
            ReportSyncJob.Companion.scheduleSyncJob(report.getId());
            Intent intent = new Intent();
            intent.putExtra(ARG_REPORT_ID, report.getId());
            // This is the page position of the fragment that owns the live listener.
            intent.putExtra(ARG_POSITION, position);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_section, container, false);
    }
}
