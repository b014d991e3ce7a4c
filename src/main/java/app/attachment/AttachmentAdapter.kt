/*
 * Shows a list of FileInfo entries in a RecyclerView, with one inflated row per file holding its
 * name and a delete icon. Files are appended through the add methods. A file is removed when its
 * delete icon is clicked, but only while deletable is true. Every change refreshes the whole list.
 */
package app.attachment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.files.FileInfo
import com.talmelor.pestdaily.R

class AttachmentAdapter: RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>() {
    val files = mutableListOf<FileInfo>()

    class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.attachment_name)
        val deleteButton: ImageView = itemView.findViewById(R.id.iv_delete)
    }

    //    whether clicking the delete button removes its file
    var deletable: Boolean = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun addFile(fileInfo: FileInfo) {
        files.add(fileInfo)
        notifyDataSetChanged()

    }
    fun addFiles(list: List<FileInfo>?) {
        // A null list throws a NullPointerException here, before anything is added.
        files.addAll(list!!)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: AttachmentAdapter.AttachmentViewHolder, position: Int) {
//        get position content
        val listFile = files[position]

        viewHolder.nameView.text = listFile.name
        // The listener is reset on each bind, so a recycled row never keeps a removal handler
        // after deletable turns false.
        if(deletable) viewHolder.deleteButton.setOnClickListener { removeFile(listFile) }
        else viewHolder.deleteButton.setOnClickListener { }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int):
            AttachmentAdapter.AttachmentViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_attachment, viewGroup, false)
         return AttachmentViewHolder(view)

    }

    override fun getItemCount(): Int {
        return files.size
    }

    private fun removeFile(fileInfo: FileInfo) {
        // Removes only the first entry equal to it, so with duplicate files one click drops one
        // copy.
        files.remove(fileInfo)
        notifyDataSetChanged()
    }
}
