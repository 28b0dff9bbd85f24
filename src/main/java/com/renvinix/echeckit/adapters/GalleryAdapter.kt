/*
 * Shows a report section's images in a RecyclerView. Each row can be deleted after confirmation,
 * chosen as the section's single selected image, or given a comment, and every change is saved at
 * once through DaoHelper's image DAO. The caller supplies the list with setImages and appends to
 * it with addImage, and the adapter then edits that same list object in place. Listeners are
 * attached once per holder in onCreateViewHolder and read holder.adapterPosition when they fire,
 * while onBindViewHolder only sets what each row shows. selectedIndex must track the flagged
 * image's position whenever rows are removed or reselected.
 */
package com.renvinix.echeckit.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.afollestad.materialdialogs.MaterialDialog
import com.renvinix.echeckit.R
import com.renvinix.echeckit.interfaces.GalleryEmptyListener
import com.renvinix.echeckit.models.Image
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.Section
import com.renvinix.echeckit.utils.DaoHelper
import com.bumptech.glide.Glide
import com.mikepenz.iconics.view.IconicsImageButton
import com.mikepenz.iconics.view.IconicsImageView

class GalleryAdapter(val mContext: Context, val emptyListener: GalleryEmptyListener, private val section: Section) : RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>() {

    /**
     * Held by reference, not copied, so removals here also change the list passed to setImages.
     */
    private var images = mutableListOf<Image>()
    private var report = Report()
    /**
     * Position in images of the image whose selected flag is set, or -1 when there is none;
     * onBindViewHolder draws the check mark from it.
     */
    private var selectedIndex = -1

    fun setImages(report: Report, images: MutableList<Image>) {
        this.report = report
        this.images = images
        // Only the first flagged image counts, and with none flagged this gives -1.
        selectedIndex = images.indexOfFirst { it.selected }
        notifyDataSetChanged()
    }

    fun addImage(image: Image) {
        images.add(image)
        notifyItemInserted(images.size - 1)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): GalleryViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.gallery_row, viewGroup, false)
        val holder = GalleryViewHolder(v)
        // On confirmation the image is removed from the list, from disk by deleteFile, from the
        // database, and from the report's own image list, matched there by id.
        holder.itemView.findViewById<IconicsImageButton>(R.id.delete_image).setOnClickListener {
            MaterialDialog.Builder(mContext)
                    .content("¿Estás seguro que deseas borrar esta imagen?")
                    .positiveText("Confirmar")
                    .negativeText("Cancelar")
                    .onPositive { dialog, which ->
                        // A second dialog of the same row, confirmed after the first, finds no
                        // position.
                        if (holder.adapterPosition == RecyclerView.NO_POSITION)
                            return@onPositive
                        val image = images.removeAt(holder.adapterPosition)
                        image.deleteFile()
                        DaoHelper.session.imageDao.deleteInTx(image)
                        // Because no other notify call has run since removeAt, adapterPosition
                        // still reports the removed row's old position here.
                        notifyItemRemoved(holder.adapterPosition)
                        report.images.removeAll { i -> i.id == image.id }
                        if (image.selected)
                            selectedIndex = -1
                        else
                            // Rows after the removed one moved up, so the selection is found again.
                            selectedIndex = images.indexOfFirst { it.selected }
                        if (images.isEmpty())
                            emptyListener.onGalleryEmpty()
                    }
                    .show()
        }

        if (section.isSelectionEnabled)
            // Selection allows one image: choosing another row clears and saves the old one, and
            // tapping the row already selected does nothing.
            holder.itemView.findViewById<ImageView>(R.id.imageView).setOnClickListener {
                // A row being removed has no position.
                if (holder.adapterPosition == RecyclerView.NO_POSITION)
                    return@setOnClickListener
                val image = images[holder.adapterPosition]
                if (holder.adapterPosition != selectedIndex) {
                    image.selected = true
                    if (selectedIndex != -1) {
                        images[selectedIndex].selected = false
                        DaoHelper.session.imageDao.saveInTx(images[selectedIndex])
                    }
                    val previousIndex = selectedIndex
                    selectedIndex = holder.adapterPosition
                    notifyItemChanged(holder.adapterPosition)
                    // Both rows are redrawn so the check mark moves; going from row 2 to row 0
                    // refreshes row 0 and then row 2.
                    notifyItemChanged(previousIndex)
                    DaoHelper.session.imageDao.saveInTx(image)

                }
            }

        if (section.isEditable)
            holder.itemView.findViewById<EditText>(R.id.gallety_comment).addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(p0: Editable?) {
                    if (holder.adapterPosition >= 0) {
                        val image = images[holder.adapterPosition]
                        // setText in onBindViewHolder also fires this watcher, so this comparison
                        // stops a bind from saving an unchanged comment again.
                        if (p0.toString() != image.comment) {
                            image.comment = p0.toString()
                            DaoHelper.session.imageDao.saveInTx(image)
                        }
                    }
                }
            })
        return holder
    }

    override fun onBindViewHolder(galleryViewHolder: GalleryViewHolder, position: Int) {
        val image = images[position]

        // A remote url takes priority over the local path, and Glide shows the logo if loading
        // fails.
        val path = image.url ?: image.path

        Glide.with(mContext).load(path)
                .fitCenter()
                .error(R.drawable.logo)
                .into(galleryViewHolder.itemView.findViewById<ImageView>(R.id.imageView))

        galleryViewHolder.itemView.findViewById<EditText>(R.id.gallety_comment).setText(image.comment)

        // Uploaded images cannot be deleted; INVISIBLE keeps the button's space, so every row has
        // the same layout.
        if (section.isEditable && !image.uploaded)
            galleryViewHolder.itemView.findViewById<IconicsImageButton>(R.id.delete_image).visibility = View.VISIBLE
        else
            galleryViewHolder.itemView.findViewById<IconicsImageButton>(R.id.delete_image).visibility = View.INVISIBLE

        if (position == selectedIndex)
            galleryViewHolder.itemView.findViewById<IconicsImageView>(R.id.check_image).visibility = View.VISIBLE
        else
            galleryViewHolder.itemView.findViewById<IconicsImageView>(R.id.check_image).visibility = View.INVISIBLE



        // Uploaded images keep a read-only comment even in an editable section.
        if (image.uploaded)
            galleryViewHolder.itemView.findViewById<EditText>(R.id.gallety_comment).isEnabled = false
        else if (section.isEditable)
            galleryViewHolder.itemView.findViewById<EditText>(R.id.gallety_comment).isEnabled = true
    }

    override fun getItemCount(): Int {
        return images.size
    }

    fun refreshAdapter(reportId: String) {
        // Only the report is reloaded; the images list stays as it is, and every row is bound
        // again.
        this.report = DaoHelper.session.reportDao.load(reportId)
        this.notifyDataSetChanged()
    }

    /**
     * Holds no view references, so each bind looks its views up with findViewById.
     */
    class GalleryViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
}
