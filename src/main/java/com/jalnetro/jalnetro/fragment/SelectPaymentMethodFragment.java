/*
 * Shows, for one order, the payment methods the server offers and the fee of each, fetched when
 * the view is created. The NewOrderInfo travels in the fragment arguments. The fee request runs on
 * the io scheduler, and its rows are added on the main thread. A PaymentMethodsListener set from
 * outside hears when the rows are in and when cancel is tapped.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.PaymentMethodsListener;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Lists the payment methods the server offers for an order, each with its fee. No payment is
 * taken here; cancel hands control back to the order screen and removes this fragment.
 */
public class SelectPaymentMethodFragment extends BaseFragment {

    private static final String ARG_ORDER_INFO = "order_info";

    /**
     * Optional, and null-checked at each use. It is a plain field, not kept in the arguments, so a
     * recreated fragment has none until setPaymentMethodsListener is called again.
     */
    private PaymentMethodsListener mPaymentMethodsListener;

    public static SelectPaymentMethodFragment newInstance(NewOrderInfo newOrderInfo) {
        SelectPaymentMethodFragment fragment = new SelectPaymentMethodFragment();
        Bundle args = new Bundle();
        // The order goes into the arguments rather than a field, so a recreated fragment still has
        // it; putSerializable requires NewOrderInfo to be Serializable.
        args.putSerializable(ARG_ORDER_INFO, newOrderInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPaymentMethodsListener(PaymentMethodsListener paymentMethodsListener) {
        mPaymentMethodsListener = paymentMethodsListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.select_payment_method_fragment, container, false);
        LinearLayout methodsList = root.findViewById(R.id.payment_methods_list);
        // Tells the listener first, then removes this fragment from its manager; the removal
        // happens even when no listener is set.
        root.findViewById(R.id.payment_methods_cancel_btn).setOnClickListener(v -> {
            if (mPaymentMethodsListener != null) {
                mPaymentMethodsListener.onCancelClicked();
            }
            getParentFragmentManager().beginTransaction().remove(this).commit();
        });

        // A new CompositeSubscription is made for each view. BaseFragment.onDestroyView clears it,
        // which drops a fee request still running when the view goes away.
        subscriptions = new CompositeSubscription();
        // requireArguments throws when the fragment was created without arguments, as happens when
        // newInstance is bypassed.
        NewOrderInfo orderInfo = (NewOrderInfo) requireArguments().getSerializable(ARG_ORDER_INFO);
        subscriptions.add(NetworkService.getInstance(getContext()).calculatePaymentFees(orderInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<PaymentMethod>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only an error dialog is shown. The listener is not told, so onDataLoaded
                        // never comes when the request fails.
                        checkApiCallError(e.getMessage());
                    }

                    @Override
                    public void onNext(ArrayList<PaymentMethod> paymentMethods) {
                        // Each method becomes one plain TextView row, with its name, two spaces,
                        // then the formatted fee. An empty list adds no rows but still calls
                        // onDataLoaded.
                        for (PaymentMethod method : paymentMethods) {
                            TextView row = new TextView(getContext());
                            row.setText(method.getName() + "  " + Util.getFormattedPrice(method.getFee()));
                            methodsList.addView(row);
                        }
                        if (mPaymentMethodsListener != null) {
                            mPaymentMethodsListener.onDataLoaded();
                        }
                    }
                }));
        return root;
    }
}
