/*
 * Lists Feedback kinds, each with a subtitle joining its advice items' titles with "、". setData
 * replaces the array. A tap starts FeedbackActivity with the whole Feedback as the "feed" extra.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.activity.FeedbackActivity
import com.lorrelix.homeinn.model.Feedback

/** The kinds of feedback; a tap opens the feedback form for that kind ("feed"). */
class FeedbackTypeAdapter(private val activity: Activity) : RecyclerView.Adapter<RowHolder>() {
    private var feedbacks = arrayOf<Feedback>()

    fun setData(feedbacks: Array<Feedback>?) {
        this.feedbacks = feedbacks ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = feedbacks.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val feedback = feedbacks[position]
        // A null advice_items gives a null subtitle rather than an empty string.
        holder.bind(feedback.title, feedback.advice_items?.joinToString("、") { it.title }).onClick {
            activity.startActivity(Intent(activity, FeedbackActivity::class.java).putExtra("feed", feedback))
        }
    }
}
