/*
 * Binds each banner string into its image view through Glide with rounded corners of radius 10
 * pixels, loading strings that end in gif, in any case, as animated GIFs and all others as
 * bitmaps.
 */
package com.velrero.vendingmachine

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

class RoundedBannerAdapter (private val items:List<String>,datas: List<String>): BannerImageAdapter<String>(datas) {
    override fun onBindView(holder: BannerImageHolder?, data: String?, position: Int, size: Int) {
        // A null holder is skipped, and null data falls to the bitmap branch.
        holder?.let { h->
            (if (data?.endsWith("gif", true) == true) Glide.with(h.itemView).asGif() else Glide.with(h.itemView).asBitmap())
                .load(data)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(10)))
                .into(h.imageView)
        }
    }

}
