/*
 * Binds a list of Msg objects to RecyclerView rows, each row inflated from one layout that holds
 * both a left and a right bubble. onCreateViewHolder inflates a row and caches its views in a
 * ViewHolder, and onBindViewHolder shows one side and hides the other according to the message
 * type. The list is held by reference, so the owner must add to it and then notify the adapter for
 * new rows to appear.
 */
package com.example.administrator.vcsccandroid;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.ViewHolder> {

    private List<Msg> msgList;  // 消息队列list

    public static class ViewHolder extends RecyclerView.ViewHolder {  // 容器 ITem（recycler_view好像是替代了listview, 注意使用）
        LinearLayout leftLayout;  // 左，座席
        LinearLayout rightLayout;  // 右，客户
        TextView leftText;
        TextView rightText;
        public ViewHolder(View v) {
            super(v);
            leftLayout = v.findViewById(R.id.chat_client);
            rightLayout = v.findViewById(R.id.chat_agent);
            leftText = v.findViewById(R.id.chat_sendmsg);
            rightText = v.findViewById(R.id.chat_receivemsg);
        }
    }

    public MsgAdapter(List<Msg> list) {
        msgList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 加载子布局
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_dialog, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 对TEXT进行赋值操作
        Msg msg = msgList.get(position);
        // Rows are recycled, so each branch sets both layouts' visibility; a type other than 0 or
        // 1 matches neither branch and leaves the holder as its previous binding left it.
        if (msg.getType() == 0) {  // 左布局（item），座席
            holder.leftLayout.setVisibility(View.VISIBLE);
            holder.rightLayout.setVisibility(View.GONE);
            holder.leftText.setText(msg.getContent());
        } else if (msg.getType() == 1) {  //右布局，客户
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.leftLayout.setVisibility(View.GONE);
            holder.rightText.setText(msg.getContent());
        }
    }

    @Override
    public int getItemCount() {
        // 返回RecyclerView 具体项目的数量
        return msgList.size();
    }
}
