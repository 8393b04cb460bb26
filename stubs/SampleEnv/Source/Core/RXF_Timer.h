/* Stand-in for an installed RXF environment: a small timer header. */
#ifndef RXF_TIMER_H
#define RXF_TIMER_H

void RXF_Timer_tick(void);
unsigned long RXF_Timer_now(void);

#endif
