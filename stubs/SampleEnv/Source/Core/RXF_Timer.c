/* Stand-in for an installed RXF environment: a small tick counter. */
#include "RXF_Timer.h"

static unsigned long ticks = 0;

void RXF_Timer_tick(void)
{
    ticks++;
}

unsigned long RXF_Timer_now(void)
{
    return ticks;
}
