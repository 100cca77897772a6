/*
 * Pure numeric helpers for the splash animation: a damped spring step response and the time it
 * takes to settle, cubic Bézier easing, clamping, placement of slices spaced 45 degrees apart, and
 * a bounded logo size. Every method is static and keeps no state, so callers can use them in any
 * order.
 */
package com.example.vibranium;

final class SplashMath {
    private SplashMath(){}

    /**
     * Step response of an underdamped spring that starts at 0 and approaches 1. Damping must be
     * below 1, or the square root gives NaN or the frequency becomes zero and the division fails.
     */
    static double spring(double time,double period,double damping){
        if(time<=0)return 0;
        double omega=Math.PI*2/period;
        double frequency=omega*Math.sqrt(1-damping*damping);
        double envelope=Math.exp(-damping*omega*time);
        return 1-envelope*(Math.cos(frequency*time)+damping*omega/frequency*Math.sin(frequency*time));
    }

    /**
     * Samples 0 to 10 in steps of 0.005 and keeps the last sample still further than threshold
     * from 1, then adds one step. A spring that is always within threshold gives 0.005; one never
     * settling gives about 10.
     */
    static double springSettleTime(double period,double damping,double threshold){
        double settled=0;
        for(double time=0;time<10;time+=0.005)
            if(Math.abs(spring(time,period,damping)-1)>threshold)settled=time;
        return settled+0.005;
    }

    static double easeInOut(double value){return cubicBezier(0.42,0,0.58,1,value);}

    static double easeOut(double value){return cubicBezier(0,0,0.58,1,value);}

    static double clamp01(double value){return Math.max(0,Math.min(1,value));}

    static double[] slice(int index,double radius){
        // Each index adds 45 degrees starting at -90, and the offset is taken at the slice's
        // middle (plus 22.5). For index 0 with radius 100, the angle -67.5 gives roughly x=38.3
        // and y=-92.4, and the fourth value is -42.
        double angle=-90+index*45;
        double radians=Math.toRadians(angle+22.5);
        return new double[]{angle,Math.cos(radians)*radius,Math.sin(radians)*radius,
                index%2==0?-42:42};
    }

    static double logoSize(double width,double height){
        // 56 percent of the shorter side, kept between 230 and 360: 400x800 gives 224, raised to
        // 230; 1000x2000 gives 560, lowered to 360.
        return Math.min(Math.max(Math.min(width,height)*0.56,230),360);
    }

    // Solves the curve parameter for the given x by bisection, then evaluates y.
    static double cubicBezier(double x1,double y1,double x2,double y2,double value){
        if(value<=0)return 0;
        if(value>=1)return 1;
        double low=0,high=1,parameter=value;
        // Forty halvings narrow the parameter to within about 1e-12. This relies on x rising with
        // the parameter, which holds when x1 and x2 lie in 0..1.
        for(int index=0;index<40;index++){
            parameter=(low+high)/2;
            double inverse=1-parameter;
            double x=3*x1*parameter*inverse*inverse+3*x2*parameter*parameter*inverse
                    +parameter*parameter*parameter;
            if(x<value)low=parameter;else high=parameter;
        }
        double inverse=1-parameter;
        return 3*y1*parameter*inverse*inverse+3*y2*parameter*parameter*inverse
                +parameter*parameter*parameter;
    }
}
