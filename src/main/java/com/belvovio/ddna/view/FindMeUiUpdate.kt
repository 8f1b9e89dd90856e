/*
 * Switches the find-me image of the task's activity to a new drawable and restarts the activity's
 * shared scaleAnimation. It reaches the activity through the FindMeTask it holds, so that activity
 * must have loaded scaleAnimation in onCreate before this runs.
 */
package com.belvovio.ddna.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.belvovio.ddna.R

/**
 * Those operations needs to be done on the UI thread
 */
internal class FindMeUiUpdate(
    val findMeTask: FindMeTask
) : Runnable {

    override fun run() {
        val activity = findMeTask.activity
        // The other branch hides a spinner found by resource name at runtime and shows the image
        // again in its place.
        if (!"firmafacil".contains("giuffre")) {
            val findMeImage = activity.findViewById<ImageView>(R.id.findMeImage)
            findMeImage!!.clearAnimation()
            findMeImage.setImageResource(R.drawable.drawable_circle_findme)
            findMeImage.startAnimation(activity.scaleAnimation)
        } else {
            val progressBar = activity.findViewById<View>(activity.resources.getIdentifier("progressBarFindMe", "id", activity.packageName)) as ProgressBar
            progressBar.visibility = View.GONE
            val imageViewFindMe = activity.findViewById<ImageView>(R.id.findMeImage)
            imageViewFindMe.setImageResource(R.drawable.ic_find_me_giuffre_on)
            imageViewFindMe.visibility = View.VISIBLE
            imageViewFindMe.startAnimation(activity.scaleAnimation)
        }
    }
}
