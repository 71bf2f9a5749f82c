/*
 * Binds Voucher records to item_voucher rows in a RecyclerView. The list is fixed at construction.
 * View and delete clicks go back to the owner through the two callbacks, each carrying the row's
 * Voucher. isAllVouchers decides whether each row shows the sub-user name.
 */
package com.synerel.two_d_online

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat

/**
 * A row shows only voucherNo, createdAt, itemCount, totalAmount and subUserName; the id fields
 * travel with the record to the click callbacks.
 */
data class Voucher(
    val id: Int,
    val subUserId: Int,
    val parentUserId: Int,
    val voucherNo: Int,
    val totalAmount: Int,
    val createdAt: String,
    val itemCount: Int,
    val subUserName: String
)

class VoucherAdapter(
    private val voucherList: List<Voucher>,
    private val onViewClick: (Voucher) -> Unit,
    private val onDeleteClick: (Voucher) -> Unit,
    private val isAllVouchers: Boolean
) : RecyclerView.Adapter<VoucherAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_voucher, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = voucherList[position]
        // %02d pads to two digits, so voucher 4 shows as #04 while 123 stays 123.
        holder.tvVoucherNo.text = "ဘောင်ချာ #${String.format("%02d", item.voucherNo)}"
        holder.tvTime.text = item.createdAt
        holder.tvItemCount.text = "${item.itemCount} ကွက်"
        // A fresh DecimalFormat is made on every bind; 2600 shows as 2,600.
        holder.tvAmount.text = DecimalFormat("#,###").format(item.totalAmount)
        // The sub-user's name only matters where vouchers of several sub-users are listed
        holder.tvSubUserName.text = item.subUserName
        holder.tvSubUserName.visibility = if (isAllVouchers) View.VISIBLE else View.GONE
        // Listeners are set again on every bind, because a recycled holder would otherwise still
        // act on its previous voucher.
        holder.btnView.setOnClickListener { onViewClick(item) }
        holder.btnDelete.setOnClickListener { onDeleteClick(item) }
    }

    override fun getItemCount(): Int = voucherList.size

    /**
     * Looks up the row's views once per holder, so later binds reuse them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvVoucherNo: TextView = view.findViewById(R.id.tvVoucherNo)
        val tvSubUserName: TextView = view.findViewById(R.id.tvSubUserName)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val tvItemCount: TextView = view.findViewById(R.id.tvItemCount)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
        val btnView: View = view.findViewById(R.id.btnView)
        val btnDelete: View = view.findViewById(R.id.btnDelete)
    }
}
